/*
 * Starts a server: the application name from the command line selects NAME.json, whose
 * configuration and properties fill the Shared state. Controllers are then created in a fixed
 * order and appended to Shared.lcontroller. The debug, status, transaction and permission
 * controllers are always added; the database one and the three listeners are added only when
 * configured. The model is created after the status controller, and the factory starts last, after
 * the optional window.
 */
package art.servers;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerListenerDebug;
import art.servers.controller.ControllerListenerHttp;
import art.servers.controller.ControllerListenerRTZ;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerTransactions;
import art.servers.controller.ControllerUserPermissions;
import art.servers.controller.FactoryController;
import art.servers.gui.ArticWindow;

import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * Start of the server
 */
public class Server {

	/**
	 * @param args args[0] is the application name NAME: the configuration is NAME.json
	 */
	public static void main(String[] args) throws Exception {
		// With no argument this throws ArrayIndexOutOfBoundsException; the same name also serves
		// as the application code.
		String name = args[0];
		Shared.setApplicationName(name);
		Shared.setApplicationCode(name);
		// The file is read relative to the working directory; a missing or invalid file stops
		// start-up with SerializationException.
		Shared.configuration = (Configuration) Serialization.deserialize(Configuration.class, new File(name + ".json"));
		Shared.debug = Shared.getPropertyValueBoolean("debug");
		Shared.reloadDevices = Shared.getPropertyValueBoolean("reloadDevices");
		Shared.restoreDevices = Shared.getPropertyValueBoolean("restoreDevices");

		Shared.controllerListenerDEBUG = new ControllerListenerDebug();
		Shared.lcontroller.add(Shared.controllerListenerDEBUG);
		Shared.printVersion(name, "version.properties");
		// Without a database section, Shared.controllerDatabase is not set here and nothing is
		// added to the list.
		if (Shared.configuration.database != null) {
			Shared.controllerDatabase = new ControllerDatabase(Shared.configuration.database);
			Shared.lcontroller.add(Shared.controllerDatabase);
		}
		Shared.controllerStatus = new ControllerStatus();
		Shared.lcontroller.add(Shared.controllerStatus);
		// The braces create an anonymous subclass of Model.
		Shared.model = new Model(Shared.configuration, "devices", Device.class.getName(), DeviceInformation.class.getName()) {};
		Shared.controllerTransactions = new ControllerTransactions();
		Shared.lcontroller.add(Shared.controllerTransactions);
		Shared.controllerUserPermissions = new ControllerUserPermissions();
		Shared.lcontroller.add(Shared.controllerUserPermissions);
		if (Shared.configuration.listener != null) {
			Shared.controllerListener = new ControllerListener(Shared.configuration.listener);
			Shared.lcontroller.add(Shared.controllerListener);
		}
		if (Shared.configuration.listenerRTZ != null) {
			Shared.controllerListenerRTZ = new ControllerListenerRTZ(Shared.configuration.listenerRTZ);
			Shared.lcontroller.add(Shared.controllerListenerRTZ);
		}
		if (Shared.configuration.listenerHttp != null) {
			Shared.controllerListenerHttp = new ControllerListenerHttp(Shared.configuration.listenerHttp);
			Shared.lcontroller.add(Shared.controllerListenerHttp);
		}
		Shared.factory = new FactoryController();
		if (!GraphicsEnvironment.isHeadless()) {
			// before the factory starts, so that its first pass adds the tabs
			Shared.window = new ArticWindow();
		}
		// Start comes last, once every controller is in the list and the window exists.
		Shared.factory.start();
	}
}

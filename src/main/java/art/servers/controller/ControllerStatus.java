/*
 * Builds an Application device from the server's code and name and starts its thread at once. Once
 * the shared model exists, the thread advances the status timestamp and hands the application to
 * the model each minute; until then it polls every 100 ms.
 */
package art.servers.controller;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.application.Application;
import art.servers.Shared;

/**
 * Publishes the status of the server as its Application device
 */
public class ControllerStatus extends Controller {

	private static final long INTERVAL = 60000;

	private final Application application;
	private final String name;

	public ControllerStatus() {
		name = Shared.getMessage("Controller status");
		application = new Application(Shared.getApplicationCode());
		application.information = new DeviceInformation();
		application.information.identifier = Shared.getApplicationCode();
		application.information.name = Shared.getApplicationName();
		application.information.serverServiceName = Shared.getApplicationName();
		application.information.setCreationTimestamp(System.currentTimeMillis());
		application.setLastTimestampInformationUpdate(System.currentTimeMillis());
		setName(name);
		start();
	}

	public Application getApplication() {
		return application;
	}

	@Override
	public void run() {
		Shared.traceInformation(name, "Starting");
		while (!isInterrupted() && !exit) {
			try {
				if (Shared.model != null) {
					// Keeps the status timestamp strictly increasing: if the clock reads 5000 and
					// the last update was 5000, 5001 is used.
					application.forceLastTimestampStatusUpdate(Math.max(System.currentTimeMillis(), application.getLastTimestampStatusUpdate() + 1));
					Shared.model.updateApplication(application);
					sleep(INTERVAL);
				} else {
					sleep(100);
				}
			} catch (Exception exception) {
			}
		}
		Shared.traceInformation(name, "Finishing");
	}
}

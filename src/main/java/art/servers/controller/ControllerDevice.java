/*
 * Starts its own thread as soon as it is built, named by the translated label plus the device
 * identifier, and only sleeps in one-second steps, tracing start and finish, until it is closed or
 * interrupted.
 */
package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

/**
 * Controller of a device of the model
 */
public class ControllerDevice extends Controller {

	protected Device device;
	protected String name;

	public ControllerDevice(Device device) {
		this.device = device;
		this.name = Shared.getMessage("Controller device") + " " + device.getIdentifier();
		setName(name);
		start();
	}

	public Device getDevice() {
		return device;
	}

	@Override
	public void run() {
		Shared.traceInformation(name, "Starting");
		while (!isInterrupted() && !exit) {
			try {
				sleep(1000);
			} catch (Exception exception) {
			}
		}
		Shared.traceInformation(name, "Finishing");
	}
}

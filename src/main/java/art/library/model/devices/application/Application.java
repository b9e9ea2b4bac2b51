package art.library.model.devices.application;

import art.library.model.devices.Device;

/**
 * The server itself as a device
 */
public class Application extends Device {

	protected Application() {
	}

	public Application(String identifier) {
		super(identifier);
	}
}

package art.library.model.devices.user;

import art.library.model.devices.Device;

/**
 * User of the servers, kept as a device
 */
public class User extends Device {

	protected User() {
	}

	public User(String identifier) {
		super(identifier);
	}

	@Override
	public UserConfiguration getDeviceConfiguration() {
		return (UserConfiguration) configuration;
	}
}

package art.library.model.devices.user;

import art.library.model.devices.DeviceConfiguration;

/**
 * Configuration of a user: its password and its permissions
 */
public class UserConfiguration extends DeviceConfiguration {

	public String password;
	public UserPermission permissions;
}

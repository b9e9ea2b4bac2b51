package art.library.model.devices.user;

import java.util.HashMap;

/**
 * Permissions of a user, by name
 */
public class UserPermission {

	public HashMap<String, Boolean> permissions = new HashMap<>();
}

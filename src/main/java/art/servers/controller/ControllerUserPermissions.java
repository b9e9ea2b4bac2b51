/*
 * Caches each user's UserPermission by username behind a read/write mutex, and runs a thread that
 * refreshes every cached entry about every five minutes. On a miss, a lookup asks the shared model
 * for the User device, first under the encrypted username and then under the plain one, and stores
 * what it finds. The periodic reload uses the same two-step lookup but only for names already
 * cached, so a user enters the cache only through a getUserPermission call.
 */
package art.servers.controller;

import art.library.model.devices.user.User;
import art.library.model.devices.user.UserPermission;
import art.library.model.transactions.traces.Trace;
import art.library.utils.licence.Licence;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Controller of user permissions
 *
 */
public class ControllerUserPermissions extends Controller {
	private HashMap<String, UserPermission> permissions = new HashMap<String, UserPermission>();
	private Mutex mutexUserPermissions = new Mutex();
	
	private String name = null;
	
	/**
	 * User permissions controller constructor
	 */
	public ControllerUserPermissions() {
		name = Shared.getMessage("Controller user permissions");
		setName(name);
		start();
	}
	
	/**
	 * Run method
	 */
	@Override
	public void run() {
		Shared.traceInformation(name, "Starting");
		
		long lastTimestamp = System.currentTimeMillis();
		
		while (!isInterrupted() && !exit) {
			if (Shared.isServerEnabled()) {
				try {
					// Sleeps only for the time left of the 300000 ms period: if 120000 ms have
					// passed since the last reload it sleeps 180000. A zero or negative remainder,
					// as after a stretch with the server disabled, reloads at once.
					long timesleep = 300000 - (System.currentTimeMillis() - lastTimestamp);
					if (timesleep > 0 && timesleep < 300000) {
						sleep(timesleep);
					}
					reload();
					lastTimestamp = System.currentTimeMillis();
				} catch (Exception exception) {
				}
			}
			// Runs on every pass, enabled or not, so a disabled server polls every 50 ms.
			try {
				sleep(50);
			} catch (Exception exception) {}
		}
		
		Shared.println(Trace.getTraceInformation(Shared.getApplicationName(), name, Shared.getMessage("Finishing"), Shared.getMessage("Success")), true);
	}

	@SuppressWarnings("deprecation")
	private void reload() {
		try {
			// Iterates over a copy of the keys, since setUserPermission takes the write lock and
			// replaces entries while the loop runs. A user whose two lookups both fail keeps the
			// old cached permission.
			for (String username : getUsernames()) {
				try {
					User user = (User)Shared.model.getDeviceExternal(Licence.encrypt(username));
					setUserPermission(username, user.getDeviceConfiguration().permissions);
				} catch (Exception exception) {
					try {
						User user = (User)Shared.model.getDeviceExternal(username);
						setUserPermission(username, user.getDeviceConfiguration().permissions);
					} catch (Exception exception2) {
					}
				}
			}
		} catch (Exception exception) {
		}
	}
	
	/**
	 * 
	 * @param username
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public UserPermission getUserPermission(String username) {
		UserPermission permission = null;
		
		mutexUserPermissions.lockRead();
		permission = permissions.get(username);
		mutexUserPermissions.releaseRead();
		
		try {
			// A null from the cache, whether the key is absent or was stored as null, triggers the
			// model lookup. If the plain-name lookup also throws, the catch below leaves null as
			// the result.
			if (permission == null) {
				try {
					User user = (User)Shared.model.getDeviceExternal(Licence.encrypt(username));
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);
				} catch (Exception exception) {
					User user = (User)Shared.model.getDeviceExternal(username);
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);
				}
			}
			
			return permission;
		} catch (Exception exception) {}
		
		return null;
	}
	
	/**
	 * 
	 * @param profile
	 * @param username
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public UserPermission getUserPermission(String profile, String username) {
		UserPermission permission = null;
		
		mutexUserPermissions.lockRead();
		permission = permissions.get(username);
		mutexUserPermissions.releaseRead();
		
		try {
			if (permission == null) {
				try {
					User user = (User)Shared.model.getDeviceExternal(Licence.encrypt(username));
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);
				} catch (Exception exception) {
					User user = (User)Shared.model.getDeviceExternal(username);
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);
				}
			}
			
			if (permission != null) {
				return permission;
			}
		} catch (Exception exception) {}
		
		// Falls back to treating the profile as a username key, so a user with no permission gets
		// whatever the one-argument lookup finds under the profile's name.
		return getUserPermission(profile);
	}

	/**
	 * Returns usernames
	 * @return
	 */
	private List<String> getUsernames() {

		mutexUserPermissions.lockRead();

		try {
			// The copy is taken under the read lock so callers can iterate it without holding the
			// lock.
			return new ArrayList<String>(permissions.keySet());
		} catch (Exception exception) {
		} finally {
			mutexUserPermissions.releaseRead();
		}

		return null;
	}

	/**
	 * Sets the permission of a user
	 * @param username
	 * @param permission
	 */
	private void setUserPermission(String username, UserPermission permission) {

		mutexUserPermissions.lockWrite();

		try {
			permissions.put(username, permission);
		} catch (Exception exception) {
		} finally {
			mutexUserPermissions.releaseWrite();
		}
	} 

}

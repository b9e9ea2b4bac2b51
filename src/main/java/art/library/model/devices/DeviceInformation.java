package art.library.model.devices;

/**
 * Information of a device: what it is and which server serves it
 */
public class DeviceInformation {

	public String identifier;
	public String name;
	public String group;
	public int number;
	public String serverAddress;
	public int serverPort;
	public String serverAddressExternal;
	public int serverPortExternal;
	public String serverServiceName;
	public long creationTimestamp;

	public String getIdentifier() {
		return identifier;
	}

	public void setCreationTimestamp(long timestamp) {
		creationTimestamp = timestamp;
	}
}

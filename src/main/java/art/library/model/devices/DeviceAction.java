package art.library.model.devices;

/**
 * Action requested on a device
 */
public class DeviceAction {

	/**
	 * identifier of the device
	 */
	public String identifier;
	public long requestTimestamp;
}

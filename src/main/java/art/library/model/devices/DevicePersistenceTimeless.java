package art.library.model.devices;

import art.library.interop.serialization.Serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the timeless devices table
 */
public class DevicePersistenceTimeless {

	public String identifier;
	/**
	 * class name of the value
	 */
	public String type;
	public long timestamp;
	/**
	 * JSON of the value
	 */
	public String value;

	public DevicePersistenceTimeless() {
	}

	public DevicePersistenceTimeless(Device device) throws Exception {
		this.identifier = device.getIdentifier();
		this.type = device.getClassName();
		this.timestamp = device.getLastTimestampUpdate();
		this.value = Serialization.toString(device);
	}

	/**
	 * @param lobject rows of devices
	 * @return each row rebuilt as its own class
	 */
	public static List<Device> getDevices(List<?> lobject) throws Exception {
		return getValues(lobject);
	}

	/**
	 * @return the value of each row, rebuilt as the class its type names
	 */
	@SuppressWarnings("unchecked")
	protected static <T> List<T> getValues(List<?> lobject) throws Exception {
		List<T> result = new ArrayList<>();
		for (Object object : lobject) {
			DevicePersistenceTimeless row = (DevicePersistenceTimeless) object;
			result.add((T) Serialization.deserialize(Class.forName(row.type), row.value));
		}
		return result;
	}
}

/*
 * Turns a device action into a historical row holding its class name, request time and JSON, and
 * rebuilds actions from such rows through the inherited getValues.
 */
package art.library.model.devices;

import art.library.interop.serialization.Serialization;

import java.util.List;

/**
 * Row of the historical actions table
 */
public class DevicePersistenceAction extends DevicePersistenceTimeless {

	public DevicePersistenceAction() {
	}

	public DevicePersistenceAction(DeviceAction action) throws Exception {
		this.identifier = action.identifier;
		this.type = action.getClass().getName();
		this.timestamp = action.requestTimestamp;
		this.value = Serialization.toString(action);
	}

	public static List<DeviceAction> getActions(List<?> lobject) throws Exception {
		return getValues(lobject);
	}
}

/*
 * Models one device as an identifier, information and configuration parts, a realtime part left
 * out of JSON, and three update timestamps. updateDevice merges a newer copy: it compares each
 * part by its JSON, takes the parts that differ and advances their stamps. It then writes the
 * resulting stamps back onto the copy so both objects agree.
 */
package art.library.model.devices;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Device of the model: its information, configuration and realtime values
 */
public class Device {

	public String identifier;
	public DeviceInformation information;
	public DeviceConfiguration configuration;
	/**
	 * realtime values, not serialized
	 */
	@JsonIgnore
	public DeviceRealtime realtime;
	/**
	 * Milliseconds of the last change of each part; being public fields, they travel in the JSON.
	 */
	public long lastTimestampInformationUpdate = 0;
	public long lastTimestampConfigurationUpdate = 0;
	public long lastTimestampStatusUpdate = 0;

	protected Device() {
	}

	public Device(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getClassName() {
		return getClass().getName();
	}

	public DeviceInformation getDeviceInformation() {
		return information;
	}

	public DeviceConfiguration getDeviceConfiguration() {
		return configuration;
	}

	public DeviceRealtime getDeviceRealtime() {
		return realtime;
	}

	/**
	 * @return latest of the information, configuration and status updates
	 */
	public long getLastTimestampUpdate() {
		// For example, information 100, configuration 250 and status 180 give 250.
		return Math.max(lastTimestampInformationUpdate, Math.max(lastTimestampConfigurationUpdate, lastTimestampStatusUpdate));
	}

	public long getLastTimestampInformationUpdate() {
		return lastTimestampInformationUpdate;
	}

	public void setLastTimestampInformationUpdate(long timestamp) {
		lastTimestampInformationUpdate = timestamp;
	}

	public long getLastTimestampConfigurationUpdate() {
		return lastTimestampConfigurationUpdate;
	}

	public void setLastTimestampConfigurationUpdate(long timestamp) {
		lastTimestampConfigurationUpdate = timestamp;
	}

	public long getLastTimestampStatusUpdate() {
		return lastTimestampStatusUpdate;
	}

	public void setLastTimestampStatusUpdate(long timestamp) {
		lastTimestampStatusUpdate = timestamp;
	}

	public void forceLastTimestampStatusUpdate(long timestamp) {
		lastTimestampStatusUpdate = timestamp;
	}

	/**
	 * Takes from the new device what differs, stamping the parts that changed
	 * on both devices
	 * 
	 * @param device new values of this device
	 * @return true if anything changed
	 */
	public boolean updateDevice(Device device) throws Exception {
		long timestamp = System.currentTimeMillis();
		boolean different = false;
		if (!Serialization.equals(information, device.information)) {
			information = device.information;
			// Stamps grow strictly. If the clock reads 1000 while the last stamp is already 1200,
			// the new stamp is 1201, so a change is never stamped at or before the previous one.
			lastTimestampInformationUpdate = Math.max(timestamp, lastTimestampInformationUpdate + 1);
			different = true;
		}
		if (!Serialization.equals(configuration, device.configuration)) {
			configuration = device.configuration;
			lastTimestampConfigurationUpdate = Math.max(timestamp, lastTimestampConfigurationUpdate + 1);
			different = true;
		}
		// A null realtime on the copy keeps the current one rather than clearing it.
		if (device.realtime != null) {
			realtime = device.realtime;
		}
		// The copy leaves with this device's stamps, including the status stamp, which
		// updateDevice itself never changes.
		device.lastTimestampInformationUpdate = lastTimestampInformationUpdate;
		device.lastTimestampConfigurationUpdate = lastTimestampConfigurationUpdate;
		device.lastTimestampStatusUpdate = lastTimestampStatusUpdate;
		return different;
	}
}

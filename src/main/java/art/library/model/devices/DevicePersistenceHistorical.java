package art.library.model.devices;

/**
 * Row of the historical devices table
 */
public class DevicePersistenceHistorical extends DevicePersistenceTimeless {

	public DevicePersistenceHistorical() {
	}

	public DevicePersistenceHistorical(Device device) throws Exception {
		super(device);
	}
}

package art.library.model.devices;

/**
 * Symbol of a type of device at a zoom level
 */
public class DeviceSymbol {

	public String type;
	public String name;
	public float zoom;
	public byte[] dataSVG;
}

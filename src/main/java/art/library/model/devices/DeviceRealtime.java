package art.library.model.devices;

/**
 * Realtime values of a device
 */
public class DeviceRealtime {
}

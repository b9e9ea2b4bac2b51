package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Configuration of a device; its JSON names its class
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = DeviceConfiguration.class)
public class DeviceConfiguration {
}

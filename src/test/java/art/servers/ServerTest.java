package art.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

	static String name;

	@BeforeAll
	static void start() throws Exception {
		name = TestServer.start("start", false, "");
	}

	static String[] identifiers(Device[] devices) {
		return Arrays.stream(devices).map(Device::getIdentifier).toArray(String[]::new);
	}

	@Test
	void startLoadsTheDevicesFileSortedByNumberWithTheListenerAddress() throws Exception {
		Device[] devices = Shared.model.getDevices();
		assertArrayEquals(new String[] { "d1", "d2" }, identifiers(devices));
		for (Device device : devices) {
			assertEquals("127.0.0.1", device.information.serverAddress);
			assertEquals(TestServer.listenerRTZPort, device.information.serverPort);
			assertEquals(name, device.information.serverServiceName);
		}
		Device[] snapshot = (Device[]) Serialization.deserialize(Device[].class, new File(name + ".devices.database.json"));
		assertArrayEquals(new String[] { "d1", "d2" }, identifiers(snapshot));
	}

	@Test
	void restoreStartTakesTheDevicesFromTheSnapshot() throws Exception {
		File file = new File(name + ".devices.database.json");
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Device 2", "Restored"));
		Shared.restoreDevices = true;
		Model model = new Model(Shared.configuration, "devices", Device.class.getName(), DeviceInformation.class.getName()) {};
		assertEquals("Restored", model.getDevice("d2").information.name);
		assertArrayEquals(new String[] { "d1", "d2" }, identifiers(model.getDevices()));
	}
}

/*
 * Runs the real Server.main on a prepared configuration that has signal and detector symbols. It
 * then checks the devices that were loaded and the snapshot file that was written, a Model started
 * from that snapshot, a Model with no devices file, and the symbol lookup. The symbol SVG files
 * exist only during the start and are deleted right after it, so the symbol test sees only what
 * the start read.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.DeviceSymbol;
import art.library.model.devices.application.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

	static String name;

	@BeforeAll
	static void start() throws Exception {
		name = TestServer.prepare("start", false, ", \"symbols\": [\"signal\", \"detector\"]");
		// Three files: signal at zoom 1 and 2.5, detector at zoom 1, which the symbol test expects
		// as 3 symbols with one at zoom 2.5.
		for (String symbol : new String[] { "1/signal", "2.5/signal", "1/detector" }) {
			Path file = Path.of("data", name, "symbols", symbol + ".svg");
			Files.createDirectories(file.getParent());
			Files.writeString(file, "<svg/>");
		}
		try {
			Server.main(new String[] { name });
		} finally {
			// only the symbols written here: data/ + name, and name starts with target/
			TestServer.delete(Path.of("data", "target"));
			// File.delete removes data only if it is now empty.
			Path.of("data").toFile().delete();
		}
	}

	static String[] identifiers(Device[] devices) {
		return Arrays.stream(devices).map(Device::getIdentifier).toArray(String[]::new);
	}

	@Test
	void startLoadsTheDevicesFileSortedByNumberWithTheListenerAddress() throws Exception {
		Device[] devices = Shared.model.getDevices();
		assertArrayEquals(new String[] { "d1", "d2" }, identifiers(devices));
		for (Device device : devices) {
			// Each device carries the RTZ listener's address and port and the service name.
			assertEquals("127.0.0.1", device.information.serverAddress);
			assertEquals(TestServer.listenerRTZPort, device.information.serverPort);
			assertEquals(name, device.information.serverServiceName);
		}
		// The start writes a snapshot named after the configuration with the suffix
		// .devices.database.json.
		Device[] snapshot = (Device[]) Serialization.deserialize(Device[].class, new File(name + ".devices.database.json"));
		assertArrayEquals(new String[] { "d1", "d2" }, identifiers(snapshot));
	}

	@Test
	void restoreStartTakesTheDevicesFromTheSnapshot() throws Exception {
		File file = new File(name + ".devices.database.json");
		// The snapshot is edited, and with restoreDevices set a new Model takes its devices from
		// this file.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Device 2", "Restored"));
		Shared.restoreDevices = true;
		Model model = new Model(Shared.configuration, "devices", Device.class.getName(), DeviceInformation.class.getName()) {};
		assertEquals("Restored", model.getDevice("d2").information.name);
		assertArrayEquals(new String[] { "d1", "d2" }, identifiers(model.getDevices()));
	}

	@Test
	void aModelWithoutItsDevicesFileStartsEmptyAndAddsADeviceAfterItsReaders() throws Exception {
		Shared.restoreDevices = false;
		// There is no devices file under "none", so the model starts empty.
		Model model = new Model(Shared.configuration, "none", Device.class.getName(), DeviceInformation.class.getName()) {};
		assertEquals(0, model.getDevices().length);
		Device device = new Device("n1");
		device.information = new DeviceInformation();
		Thread update = new Thread(() -> model.updateDevice(device));
		// While a reader holds the lock, the update stays blocked; it is still alive after 500 ms
		// and finishes once the lock is released.
		model.mutexListDevices.lockRead();
		try {
			update.start();
			update.join(500);
			assertTrue(update.isAlive());
		} finally {
			model.mutexListDevices.releaseRead();
		}
		update.join();
		assertArrayEquals(new String[] { "n1" }, identifiers(model.getDevices()));
	}

	@Test
	void symbolsAreReadAtEachZoomAndNamedByDeviceType() {
		DeviceSymbol[] symbols = Shared.model.getSymbols(0);
		assertEquals(3, symbols.length);
		assertEquals(2.5f, Arrays.stream(symbols).filter(symbol -> symbol.zoom > 2).findFirst().get().zoom);
		// A device type's names include the empty name plus the configured symbols; Application
		// has only the empty name.
		assertEquals(Set.of("", "signal", "detector"), Set.copyOf(Shared.model.getSymbolsNames(Device.class.getName())));
		assertEquals(List.of(""), Shared.model.getSymbolsNames(Application.class.getName()));
		// Asking from the current time finds no symbols newer than it.
		assertEquals(0, Shared.model.getSymbols(System.currentTimeMillis()).length);
	}
}

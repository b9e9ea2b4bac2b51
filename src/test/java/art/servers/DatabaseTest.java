/*
 * Tests the database-backed Model of a test server. It covers devices being added, updated and
 * deleted with a time-stamped history, a concurrent update and delete, and restarting from the
 * timeless table or from the devices file. It also covers actions, traces, trolley events and the
 * published application. Most tests use Shared.model, while restart() builds a new Model on the
 * same configuration to see what a fresh start would read. Rows written by one test stay in the
 * database, so each test uses its own identifiers, such as h1, h2 or the traces-test application.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.application.Application;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolley;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolleyResult;
import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TraceResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start("database", true, "");
	}

	static DeviceInformation information(String identifier, String name, int number) {
		DeviceInformation information = new DeviceInformation();
		information.identifier = identifier;
		information.name = name;
		information.number = number;
		return information;
	}

	/**
	 * The empty braces make an anonymous subclass; the new Model reads the "devices" data of the
	 * same configuration as Shared.model.
	 */
	static Model restart() throws Exception {
		return new Model(Shared.configuration, "devices", Device.class.getName(), DeviceInformation.class.getName()) {};
	}

	/**
	 * Binds values in order to the 1-based placeholders and runs the command on the first
	 * historical persistence; try-with-resources closes the statement.
	 */
	static void sql(String command, Object... values) throws Exception {
		try (PreparedStatement statement = Shared.controllerDatabase.getHistoricalPersistance().get(0).getPreparedStatement(command)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.execute();
		}
	}

	@Test
	void devicesAreAddedUpdatedAndDeletedWithTheirHistory() throws Exception {
		Model model = Shared.model;
		model.addDevices(new DeviceInformation[] { information("h1", "First", 10) });
		long added = model.getDevice("h1").getLastTimestampUpdate();
		// The pause gives the update a later timestamp than the add, so updated - 1 falls at or
		// after the first version and before the second.
		Thread.sleep(5);
		// Cloned so that renaming does not change the instance the model already holds before
		// updateDevice sees it.
		Device device = (Device) Serialization.clone(model.getDevice("h1"));
		device.information.name = "Second";
		model.updateDevice(device);
		long updated = model.getDevice("h1").getLastTimestampUpdate();

		Device[] history = model.getDevices("h1", added, updated + 1);
		// The order of the history is not relied on, so the names are sorted before comparing.
		assertEquals(List.of("First", "Second"), List.of(history[0].information.name, history[1].information.name).stream().sorted().collect(Collectors.toList()));
		assertEquals("First", model.getDevicesWhen("h1", updated - 1)[0].information.name);
		// The version following the add time is the renamed one.
		assertEquals("Second", model.getDevicesNext("h1", added)[0].information.name);
		assertEquals("Second", model.getDeviceExternal("h1").information.name);
		// The table name is built from the month of the update timestamp formatted as yyyy_MM, so
		// the test checks that the monthly partition exists.
		ResultSet partition = Shared.controllerDatabase.getHistoricalPersistance().get(0).executeQuery("SELECT count(*) FROM pg_tables WHERE tablename = 'devices_" + new SimpleDateFormat("yyyy_MM").format(updated) + "'");
		partition.next();
		assertEquals(1, partition.getInt(1));

		model.deleteDevices(new String[] { "h1" });
		assertFalse(model.existsDevice("h1"));
		// After deletion the device can no longer be read externally, and the read throws.
		assertThrows(Exception.class, () -> model.getDeviceExternal("h1"));
	}

	@Test
	void anUpdateAndADeleteOfTheSameDeviceBothEnd() throws Exception {
		// A fresh Model, so the read lock held below blocks only this model and not the one shared
		// with other tests.
		Model model = restart();
		model.addDevices(new DeviceInformation[] { information("h2", "First", 11) });
		Device device = (Device) Serialization.clone(model.getDevice("h2"));
		device.information.name = "Second";
		Thread update = new Thread(() -> model.updateDevice(new Device[] { device }));
		Thread delete = new Thread(() -> assertDoesNotThrow(() -> model.deleteDevices(new String[] { "h2" })));
		// While the read lock is held, both threads block; each is started and polled until
		// WAITING, so both are queued before the lock is released.
		model.mutexListDevices.lockRead();
		try {
			for (Thread thread : new Thread[] { update, delete }) {
				thread.start();
				while (thread.getState() != Thread.State.WAITING) {
					Thread.sleep(10);
				}
			}
		} finally {
			model.mutexListDevices.releaseRead();
		}
		// join(5000) returns after the timeout even if the thread still runs, so isAlive below
		// decides whether both finished.
		update.join(5000);
		delete.join(5000);
		assertFalse(update.isAlive() || delete.isAlive());
		assertFalse(model.existsDevice("h2"));
	}

	@Test
	void externalDevicesByTypeAndByIdentifier() throws Exception {
		Device[] devices = Shared.model.getDevicesExternal(Device.class.getName());
		// d1 comes first, and the count is a lower bound because other tests also add devices.
		assertEquals("d1", devices[0].getIdentifier());
		assertTrue(devices.length >= 2);
		assertEquals("Device 2", Shared.model.getDeviceExternal("d2").information.name);
		// The application's own code resolves to an Application device.
		assertTrue(Shared.model.getDeviceExternal(Shared.getApplicationCode()) instanceof Application);
	}

	@Test
	void aRestartReadsTheTimelessDevicesAndReloadReadsTheFile() throws Exception {
		Device device = (Device) Serialization.clone(Shared.model.getDevice("d1"));
		device.information.name = "Renamed";
		// The update is stored in the timeless table, which the next restart reads back.
		Shared.model.updateDevice(device);
		assertEquals("Renamed", restart().getDevice("d1").information.name);
		// With reloadDevices set, a restart reads the devices file instead, giving back the
		// original name; the static flag is reset in finally.
		Shared.reloadDevices = true;
		try {
			assertEquals("Device 1", restart().getDevice("d1").information.name);
		} finally {
			Shared.reloadDevices = false;
		}
	}

	@Test
	void actionsAreAddedInTheirMonthAndReadByTime() throws Exception {
		DeviceAction action = new DeviceAction();
		action.identifier = "d1";
		// A fixed timestamp in the past puts the action in that month's table rather than the
		// current one.
		action.requestTimestamp = 1584270000000L;
		Shared.model.addAction(action);
		List<DeviceAction> actions = Shared.model.getActions(action.requestTimestamp - 1, action.requestTimestamp + 1);
		assertEquals(1, actions.size());
		assertEquals("d1", actions.get(0).identifier);
		// A window starting 1 ms after the request time no longer contains the action.
		assertTrue(Shared.model.getActions(action.requestTimestamp + 1, action.requestTimestamp + 2).isEmpty());
	}

	/**
	 * Shared.println with true is what stores the trace, which the tests then read back from the
	 * database.
	 */
	static Trace trace(long timestamp, int type, String service, String resource) {
		Trace trace = Trace.getTraceInformation("traces-test", service, "Action", "Success");
		trace.timestamp = timestamp;
		trace.type = type;
		trace.resource = resource;
		Shared.println(trace, true);
		return trace;
	}

	@Test
	void tracesAreReadByTimeApplicationTypeAndResource() throws Exception {
		Model model = Shared.model;
		trace(1000, 1, "s1", "r1");
		Trace second = trace(2000, 3, "s2", "r2");
		trace(3000, 1, "s1", "r1");

		// Between 1500 and 4000 the traces at 2000 and 3000 come back in ascending time order.
		assertEquals(List.of(2000L, 3000L), model.getTraces("", 1500, 4000, "traces-test", 0).stream().map(t -> t.timestamp).collect(Collectors.toList()));
		assertEquals(List.of(3000L), model.getTraces("", 0, 4000, "traces-test", 5, 2).stream().map(t -> t.timestamp).collect(Collectors.toList()));
		assertEquals(3000L, model.getLastTraces("", "traces-test", 1).get(0).timestamp);
		assertEquals(List.of("s1", "s2"), model.getTraceValues("service", "traces-test").stream().sorted().collect(Collectors.toList()));
		// A column name carrying extra SQL is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> model.getTraceValues("service; DROP TABLE traces", null));

		// total counts every match while only one trace is on the page.
		TraceResult page = model.getTraces("", 0, 4000, 1, 1, 0, -1, false, false);
		assertEquals(2, page.total);
		assertEquals(3000L, page.traces.get(0).timestamp);
		TraceResult query = new TraceResult();
		query.timestampto = 4000;
		// With service s1, limit 1 and offset 1, the s1 traces are 1000 and 3000, so the page
		// holds 3000 and total is 2.
		query.service = "s1";
		query.limit = 1;
		query.offset = 1;
		page = model.getTraces(query);
		assertEquals(2, page.total);
		assertEquals(3000L, page.traces.get(0).timestamp);

		// Filtering by resource r2 leaves only the trace at 2000.
		assertEquals(List.of(2000L), model.getEventsController("", 0, 4000, -1, 0, -1, false, false, null, null, null, null, "r2", null).traces.stream().map(t -> t.timestamp).collect(Collectors.toList()));
		second.result = "Updated";
		model.updateTrace(second);
		assertEquals("Updated", model.getTraces("", 1500, 2500, "traces-test", 0).get(0).result);
	}

	@Test
	void trolleyEventsAreFilteredByControllerAndValue() throws Exception {
		for (int i = 1; i <= 3; i++) {
			EventTrolley event = new EventTrolley();
			event.activation = 1000 * i;
			event.controller = i == 3 ? "c2" : "c1";
			event.plan = i;
			// The event is stored as jsonb; the third event is the only one with controller c2 and
			// plan 3.
			sql("INSERT INTO eventstrolley (activation, type, controller, value) VALUES (?, 0, ?, ?::jsonb)", event.activation, event.controller, Serialization.toString(event));
		}
		EventTrolleyResult filter = new EventTrolleyResult();
		filter.controllers = List.of("c1");
		// The controller filter c1 gives the events at 1000 and 2000; clearing it and filtering by
		// plan 3 gives only c2.
		assertEquals(List.of(1000L, 2000L), Shared.model.getEventsTrolley("", 0, 5000, -1, 0, -1, 1, filter).events.stream().map(e -> e.activation).collect(Collectors.toList()));
		filter.controllers = null;
		filter.plan = 3;
		assertEquals(List.of("c2"), Shared.model.getEventsTrolley("", 0, 5000, -1, 0, -1, 1, filter).events.stream().map(e -> e.controller).collect(Collectors.toList()));
	}

	@Test
	void theApplicationIsPublishedWithItsHistory() throws Exception {
		Application application = Shared.controllerStatus.getApplication();
		// The application is written in the background, so the read is retried up to 50 times at
		// 100 ms.
		for (int i = 0; i < 50 && Shared.model.getApplication(0, Long.MAX_VALUE).length == 0; i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(new String[] { application.getIdentifier() }, java.util.Arrays.stream(Shared.model.getApplication(0, Long.MAX_VALUE)).map(Device::getIdentifier).toArray());
		assertEquals(1, Shared.model.getApplication(0).length);
		// Asking from the application's own last update time returns no versions.
		assertEquals(0, Shared.model.getApplication(application.getLastTimestampUpdate()).length);
		assertEquals(application.getIdentifier(), Shared.model.getApplicationService(Shared.getApplicationName()).getIdentifier());
	}
}

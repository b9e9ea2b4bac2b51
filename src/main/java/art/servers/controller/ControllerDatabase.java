/*
 * Opens the timeless database and each configured historical database, running the schema script
 * timeless.sql or historical.sql on each connection as it opens. Writes to the historical side go
 * to every historical connection in list order, while reads use only the first one. Each object
 * maps to a table by its exact class name (traces, actions, or devices for any other class) and is
 * stored as identifier, type, timestamp and a JSON value column. Rows are read back by building
 * the named class through its no-argument constructor and filling those four fields.
 */
package art.servers.controller;

import art.library.model.devices.DevicePersistenceAction;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.transactions.traces.TracePersistance;
import art.library.interop.serialization.Serialization;
import art.library.persistence.Persistence;
import art.library.utils.resources.Resources;
import art.servers.configuration.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Timeless and historical databases of the server. Errors of the database,
 * such as a missing partition, reach the caller unchanged.
 */
public class ControllerDatabase extends Controller {

	/**
	 * Single connection for current state; rows are replaced by identifier.
	 */
	private final Persistence timeless;
	/**
	 * Connections in configuration order; writes reach all of them, reads only the first.
	 */
	private final List<Persistence> historical = new ArrayList<>();

	public ControllerDatabase(Configuration.Database configuration) throws Exception {
		setName("Controller database");
		timeless = new Persistence(configuration.timeless.url, configuration.timeless.user, configuration.timeless.password);
		// The whole script text is sent as one prepared statement, so the driver must accept it as
		// a single command.
		update(timeless, new String(Resources.getResourceData("timeless.sql")));
		for (Configuration.Connection connection : configuration.historical) {
			Persistence persistence = new Persistence(connection.url, connection.user, connection.password);
			update(persistence, new String(Resources.getResourceData("historical.sql")));
			historical.add(persistence);
		}
	}

	/**
	 * The list itself is returned, not a copy, so changes made by the caller alter which
	 * connections later writes reach.
	 */
	public List<Persistence> getHistoricalPersistance() {
		return historical;
	}

	public List<Object> timeless_getObject(String className, String where) throws Exception {
		return getObject(timeless, className, where);
	}

	public void timeless_updateOrAddObject(Object object) throws Exception {
		// The key "identifier" makes this an upsert: a row with the same identifier has its type,
		// timestamp and value replaced.
		write(timeless, object, "identifier");
	}

	public void timeless_deleteObject(String className, String where) throws Exception {
		// The where text is appended verbatim after WHERE, with nothing bound as a parameter.
		update(timeless, "DELETE FROM " + table(className) + " WHERE " + where);
	}

	public void historical_addObject(Object object) throws Exception {
		for (Persistence persistence : historical) {
			// Plain insert with no conflict clause; an exception on one connection ends the loop,
			// so earlier connections keep the row and later ones never get it.
			write(persistence, object, null);
		}
	}

	public void historical_addOrUpdateObject(Object object) throws Exception {
		historical_updateOrAddObject(object);
	}

	public void historical_updateOrAddObject(Object object) throws Exception {
		for (Persistence persistence : historical) {
			// The conflict target is the pair, so the same identifier at a new timestamp adds a
			// row, while the same identifier and timestamp replace the stored one.
			write(persistence, object, "identifier, timestamp");
		}
	}

	public void historical_update(String command) throws Exception {
		for (Persistence persistence : historical) {
			update(persistence, command);
		}
	}

	public List<Object> historical_getObject(String className) throws Exception {
		// Needs at least one historical connection, otherwise get(0) throws
		// IndexOutOfBoundsException.
		return getObject(historical.get(0), className, null);
	}

	public List<Object> historical_getObject(String className, String where) throws Exception {
		return getObject(historical.get(0), className, where);
	}

	@Override
	public void close() {
		// Sets exit and interrupts the thread before the connections are closed.
		super.close();
		try {
			timeless.close();
			for (Persistence persistence : historical) {
				persistence.close();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Example: the class name of TracePersistance gives traces, DevicePersistenceAction gives
	 * actions, and DevicePersistenceTimeless gives devices; subclasses of the first two also fall
	 * to devices, since names are compared exactly.
	 */
	private static String table(String className) {
		if (className.equals(TracePersistance.class.getName())) {
			return "traces";
		}
		return className.equals(DevicePersistenceAction.class.getName()) ? "actions" : "devices";
	}

	private static void update(Persistence persistence, String command) throws Exception {
		try (PreparedStatement statement = persistence.getPreparedStatement(command)) {
			persistence.executeUpdate(statement);
		}
	}

	/**
	 * Inserts the row of the object; with a key, a row of the same key is replaced
	 */
	private static void write(Persistence persistence, Object object, String key) throws Exception {
		// Traces ignore the key and are always inserted; the whole TracePersistance is serialized
		// into the jsonb value, next to columns copied from its trace.
		if (object instanceof TracePersistance) {
			TracePersistance row = (TracePersistance) object;
			try (PreparedStatement statement = persistence.getPreparedStatement("INSERT INTO traces (timestamp, type, username, application, service, value) VALUES (?, ?, ?, ?, ?, ?::jsonb)")) {
				statement.setLong(1, row.trace.timestamp);
				statement.setInt(2, row.trace.type);
				statement.setString(3, row.trace.username);
				statement.setString(4, row.trace.application);
				statement.setString(5, row.trace.service);
				statement.setString(6, Serialization.toString(row));
				persistence.executeUpdate(statement);
			}
			return;
		}
		// Any other object must be a DevicePersistenceTimeless or a subclass, or the cast throws
		// ClassCastException.
		DevicePersistenceTimeless row = (DevicePersistenceTimeless) object;
		String command = "INSERT INTO " + table(object.getClass().getName()) + " (identifier, type, timestamp, value) VALUES (?, ?, ?, ?::jsonb)";
		if (key != null) {
			// The key is pasted in as the conflict target, so the table needs a unique constraint
			// on exactly those columns.
			command += " ON CONFLICT (" + key + ") DO UPDATE SET type = EXCLUDED.type, timestamp = EXCLUDED.timestamp, value = EXCLUDED.value";
		}
		try (PreparedStatement statement = persistence.getPreparedStatement(command)) {
			statement.setString(1, row.identifier);
			statement.setString(2, row.type);
			statement.setLong(3, row.timestamp);
			statement.setString(4, row.value);
			persistence.executeUpdate(statement);
		}
	}

	private static List<Object> getObject(Persistence persistence, String className, String where) throws Exception {
		List<Object> result = new ArrayList<>();
		// A null where selects every row of the table.
		String command = "SELECT identifier, type, timestamp, value FROM " + table(className) + (where == null ? "" : " WHERE " + where);
		try (PreparedStatement statement = persistence.getPreparedStatement(command); ResultSet resultset = statement.executeQuery()) {
			while (resultset.next()) {
				// One new instance per row; the class needs a public no-argument constructor and
				// must be a DevicePersistenceTimeless.
				DevicePersistenceTimeless row = (DevicePersistenceTimeless) Class.forName(className).getConstructor().newInstance();
				row.identifier = resultset.getString(1);
				row.type = resultset.getString(2);
				row.timestamp = resultset.getLong(3);
				row.value = resultset.getString(4);
				result.add(row);
			}
		}
		return result;
	}
}

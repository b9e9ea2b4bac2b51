package art.servers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;

/**
 * Starts the server as Server.main does, in a folder of its own under target/tests
 */
public class TestServer {

	public static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/";

	public static int listenerPort, listenerRTZPort, httpPort, gisPort;

	/**
	 * Writes the configuration and the devices file of the folder
	 * 
	 * @param database true to configure two new databases
	 * @param extra more members of the configuration, or ""
	 * @return application name, the path of the files without their extension
	 */
	public static String prepare(String folder, boolean database, String extra) throws Exception {
		Path dir = Path.of("target", "tests", folder);
		delete(dir);
		Files.createDirectories(dir);
		listenerPort = freePort();
		listenerRTZPort = freePort();
		httpPort = freePort();
		gisPort = freePort();
		String configuration = "{\"listener\": {\"address\": \"127.0.0.1\", \"port\": " + listenerPort + "},"
				+ "\"listenerRTZ\": {\"address\": \"127.0.0.1\", \"port\": " + listenerRTZPort + "},"
				+ "\"listenerHttp\": {\"port\": " + httpPort + ", \"readUser\": \"reader\", \"readPassword\": \"reader\", \"writeUser\": \"writer\", \"writePassword\": \"writer\", \"gis\": \"http://127.0.0.1:" + gisPort + "/wms\"}";
		if (database) {
			configuration += ", \"database\": {\"timeless\": " + database(folder + "_timeless") + ", \"historical\": [" + database(folder + "_historical") + "]}";
		}
		Files.writeString(dir.resolve("server.json"), configuration + extra + "}");
		Files.writeString(dir.resolve("server.devices.json"), "[{\"identifier\": \"d2\", \"name\": \"Device 2\", \"group\": \"North\", \"number\": 2},"
				+ "{\"identifier\": \"d1\", \"name\": \"Device 1\", \"group\": \"South\", \"number\": 1}]");
		return dir.resolve("server").toString();
	}

	public static String start(String folder, boolean database, String extra) throws Exception {
		String name = prepare(folder, database, extra);
		Server.main(new String[] { name });
		return name;
	}

	/**
	 * Deletes the folder and all it holds, when it exists
	 */
	public static void delete(Path dir) throws Exception {
		if (Files.exists(dir)) {
			Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private static String database(String name) throws Exception {
		try (Connection connection = DriverManager.getConnection(POSTGRESQL + "postgres", "postgres", ""); Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS art_test_" + name);
			statement.execute("CREATE DATABASE art_test_" + name);
		}
		return "{\"url\": \"" + POSTGRESQL + "art_test_" + name + "\", \"user\": \"postgres\", \"password\": \"\"}";
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

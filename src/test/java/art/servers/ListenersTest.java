/*
 * Starts a test server with its TCP and HTTP listeners, stores an admin user with password secret
 * and the devices permission, and builds a ControllerListener_1 on a free port. The TCP tests
 * write the binary framing by hand: method and parameter class as UTF strings, a length, then the
 * compressed parameter. The reply repeats the method, then a class name, then either the
 * compressed result or an error message. The HTTP tests cover basic-auth reads and writes, login
 * sessions and tokens for /art, and the texts answered for unknown operations and devices.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.user.User;
import art.library.model.devices.user.UserConfiguration;
import art.library.model.devices.user.UserPermission;
import art.servers.configuration.ConfigurationListener;
import art.servers.controller.ControllerListener_1;
import art.servers.controller.ListenerImplementation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListenersTest {

	static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * The older form of the TCP listener, which the start does not make
	 */
	static ControllerListener_1 listener1;
	/**
	 * Chosen with TestServer.freePort so it does not collide with the server's own listeners.
	 */
	static int listener1Port;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start("listeners", true, "");
		User user = new User("admin");
		UserConfiguration configuration = new UserConfiguration();
		configuration.password = "secret";
		configuration.permissions = new UserPermission();
		// /session later answers exactly this permission map.
		configuration.permissions.permissions.put("devices", true);
		user.configuration = configuration;
		Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(user));
		ConfigurationListener configuration1 = new ConfigurationListener();
		configuration1.port = listener1Port = TestServer.freePort();
		listener1 = new ControllerListener_1(configuration1);
	}

	/**
	 * Calls the TCP listener as a client does: method, parameter class, compressed parameter
	 */
	static String[] call(int port, String localAddress, InteropParameters parameters) throws Exception {
		try (Socket connection = connect(port, localAddress)) {
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			// The order is fixed: method, parameter class, byte count, then the compressed bytes.
			byte[] data = Serialization.compress(parameters);
			dos.writeUTF("get");
			dos.writeUTF(InteropParameters.class.getName());
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			DataInputStream dis = new DataInputStream(connection.getInputStream());
			assertEquals("get", dis.readUTF());
			assertEquals(InteropResponse.class.getName(), dis.readUTF());
			byte[] result = new byte[dis.readInt()];
			dis.readFully(result);
			// The devices come back as generic maps, so each identifier is read by its key.
			Object[] devices = ((InteropResponse) Serialization.decompress(InteropResponse.class, result)).getValue();
			String[] identifiers = new String[devices.length];
			for (int i = 0; i < devices.length; i++) {
				identifiers[i] = (String) ((Map<?, ?>) devices[i]).get("identifier");
			}
			return identifiers;
		}
	}

	/**
	 * Calls the TCP listener with the method and the parameter's class, and
	 * answers the class name of the reply and, for an error, its message
	 */
	static String[] callError(int port, String method, String parameterClassName, Object parameter) throws Exception {
		try (Socket connection = connect(port, "127.0.0.1")) {
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			byte[] data = Serialization.compress(parameter);
			dos.writeUTF(method);
			dos.writeUTF(parameterClassName);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			DataInputStream dis = new DataInputStream(connection.getInputStream());
			assertEquals(method, dis.readUTF());
			// Two UTF strings are read: the reply's class name and, for an error, its message.
			return new String[] { dis.readUTF(), dis.readUTF() };
		}
	}

	static Socket connect(int port, String localAddress) throws Exception {
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(localAddress), 0);
			} catch (Exception exception) {
				if (i > 300) {
					throw exception;
				}
				Thread.sleep(100);
			}
		}
		return socket;
	}

	static InteropParameters getDevices(boolean version) {
		InteropParameters parameters = new InteropParameters("service=transactions&operation=getDevices");
		if (version) {
			// version 1 is what separates these requests from the old-client case tested below.
			parameters.addParameter("version", 1);
		}
		return parameters;
	}

	static HttpResponse<String> http(String method, String path, String basic, String body) throws Exception {
		// A null body becomes noBody, so the same helper serves GET and POST.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.httpPort + path)).method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (basic != null) {
			// basic is "user:password", sent base64-encoded as HTTP basic authentication.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes()));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void tcpListenersAnswerTheDevices() throws Exception {
		assertTrue(List.of(call(TestServer.listenerPort, "127.0.0.1", getDevices(true))).containsAll(List.of("d1", "d2")));
		assertTrue(List.of(call(TestServer.listenerRTZPort, "127.0.0.1", getDevices(true))).containsAll(List.of("d1", "d2")));
	}

	/**
	 * An implementation whose reads fail with an error of their own
	 */
	public static class FailingImplementation extends ListenerImplementation {
		@Override
		public InteropResponse get(InteropParameters parameters) {
			throw new IllegalStateException("Not ready");
		}
	}

	@Test
	void tcpListenersCallOnlyTheImplementationAndAnswerItsErrors() throws Exception {
		String error = SerializationException.class.getName();
		int[] ports = { TestServer.listenerPort, TestServer.listenerRTZPort, listener1Port };
		for (int port : ports) {
			// toString is not a listener operation, so every port answers a SerializationException
			// with "Method does not exists" instead of calling it.
			assertArrayEquals(new String[] { error, "Method does not exists" }, callError(port, "toString", "", null));
		}
		// The listeners are shared, so the default implementations are restored in finally.
		try {
			Shared.controllerListener.setListenerImplementation(new FailingImplementation());
			Shared.controllerListenerRTZ.setListenerImplementation(new FailingImplementation());
			listener1.setListenerImplementation(new FailingImplementation());
			for (int port : ports) {
				// The error message is the exception's toString, class name followed by its text.
				assertArrayEquals(new String[] { error, "java.lang.IllegalStateException: Not ready" }, callError(port, "get", InteropParameters.class.getName(), getDevices(true)));
			}
		} finally {
			Shared.controllerListener.setListenerImplementation(new ListenerImplementation());
			Shared.controllerListenerRTZ.setListenerImplementation(new ListenerImplementation());
			listener1.setListenerImplementation(new ListenerImplementation());
		}
	}

	@Test
	void tcpListenerReadsOnlyTheParameterBytesThatArrive() throws Exception {
		try (Socket connection = connect(TestServer.listenerPort, "127.0.0.1")) {
			connection.setSoTimeout(5000);
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.writeUTF("get");
			dos.writeUTF(InteropParameters.class.getName());
			// The declared length far exceeds what is sent and the output is then shut down, so
			// the listener must read only the bytes that arrive; the 5 s timeout turns a hang into
			// a failure.
			dos.writeInt(Integer.MAX_VALUE);
			dos.write(Serialization.compress(getDevices(true)));
			connection.shutdownOutput();
			DataInputStream dis = new DataInputStream(connection.getInputStream());
			assertEquals("get", dis.readUTF());
			assertEquals(InteropResponse.class.getName(), dis.readUTF());
		}
	}

	@Test
	void tcpListenerCutsOffAnOldClientWithoutVersion() throws Exception {
		assertThrows(EOFException.class, () -> call(TestServer.listenerPort, "127.0.0.2", getDevices(false)));
		assertThrows(Exception.class, () -> call(TestServer.listenerPort, "127.0.0.2", getDevices(true)));
	}

	@Test
	void getNeedsTheReadUser() throws Exception {
		// Without credentials the answer is 401; reader:reader is allowed to read.
		assertEquals(401, http("GET", "/get?operation=getDevices", null, null).statusCode());
		HttpResponse<String> response = http("GET", "/get?operation=getDevices", "reader:reader", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().startsWith("[{\"identifier\":\"d1\""));
	}

	@Test
	void setAddsDevices() throws Exception {
		// The non-ASCII name must come back unchanged in the stored device.
		HttpResponse<String> response = http("POST", "/set?operation=addDevices", "writer:writer", "[{\"identifier\": \"s3\", \"name\": \"Añadido\", \"group\": \"East\", \"number\": 3}]");
		assertEquals("true", response.body());
		assertTrue(http("GET", "/get?operation=getDevices&identifier=s3", "reader:reader", null).body().contains("\"name\":\"Añadido\""));
	}

	@Test
	void loginOpensASessionForArtUntilLogout() throws Exception {
		// A wrong password answers 400 with a fixed text.
		HttpResponse<String> wrong = http("GET", "/login?username=admin&password=wrong", null, null);
		assertEquals(400, wrong.statusCode());
		assertEquals("Wrong user or password", wrong.body());
		String token = http("GET", "/login?username=admin&password=secret", null, null).body();
		assertTrue(http("GET", "/art/devices?token=" + token, null, null).body().contains("\"identifier\":\"d2\""));
		assertTrue(http("GET", "/art/groups?token=" + token, null, null).body().contains("\"North\""));
		// Besides a session token, /art accepts "user,password" as token or basic authentication.
		assertEquals(200, http("GET", "/art/groups?token=admin,secret", null, null).statusCode());
		assertEquals(200, http("GET", "/art/groups", "admin:secret", null).statusCode());
		assertEquals("[\"admin\",{\"permissions\":{\"devices\":true}}]", http("GET", "/session?token=" + token, null, null).body());

		// After logout the token is refused: 401 on /art and 400 on /session.
		assertEquals("true", http("GET", "/logout?token=" + token, null, null).body());
		assertEquals(401, http("GET", "/art/groups?token=" + token, null, null).statusCode());
		assertEquals(400, http("GET", "/session?token=" + token, null, null).statusCode());
	}

	@Test
	void operationErrorsAnswerTheirMessage() throws Exception {
		HttpResponse<String> response = http("GET", "/get?operation=unknown", "reader:reader", null);
		assertEquals(400, response.statusCode());
		assertEquals("Operation does not exist: unknown", response.body());
		assertEquals("Device does not exists", http("GET", "/get?operation=getDevice&identifier=none", "reader:reader", null).body());
	}
}

/*
 * Starts a test server, stores an admin user, and writes SAML settings that trust the certificate
 * in stubs/identity-provider.crt. It then runs stubs/MapServer.java in its own JVM on the GIS
 * port. One test checks that /gis answers a WMS GetMap with the map server's PNG and refuses other
 * requests with 400. The other has stubs/IdentityProvider.java produce a signed response,
 * exchanges it at /saml for a session token, and checks that an altered copy is refused.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.user.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /gis and /saml, with the stand-ins of stubs/ as the map server and the identity provider
 */
class GisSamlTest {

	static final HttpClient client = HttpClient.newHttpClient();
	/**
	 * The java launcher of the running JVM, used to run the stub sources directly.
	 */
	static final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	static Process mapServer;

	@BeforeAll
	static void start() throws Exception {
		String name = TestServer.start("gissaml", true, "");
		Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(new User("admin")));
		// Removes the BEGIN and END lines and all whitespace, leaving the certificate's base64
		// body on one line as the property value.
		String certificate = Files.readString(Path.of("stubs", "identity-provider.crt")).replaceAll("-----[A-Z ]+-----|\\s", "");
		// The settings file goes next to the path returned by TestServer.start; strict mode and
		// signed assertions make the signature check decide the result.
		Files.writeString(Path.of(name).resolveSibling("onelogin.saml.properties"), "onelogin.saml2.strict = true\n"
				+ "onelogin.saml2.sp.entityid = art-server\n"
				+ "onelogin.saml2.sp.assertion_consumer_service.url = http://127.0.0.1:" + TestServer.httpPort + "/saml\n"
				+ "onelogin.saml2.idp.entityid = stand-in-identity-provider\n"
				+ "onelogin.saml2.idp.single_sign_on_service.url = http://127.0.0.1:" + TestServer.httpPort + "/saml\n"
				+ "onelogin.saml2.idp.x509cert = " + certificate + "\n"
				+ "onelogin.saml2.security.want_assertions_signed = true\n");
		// Error output is merged into standard output, so the single stream read below sees either
		// kind of output.
		mapServer = new ProcessBuilder(java, "stubs/MapServer.java", String.valueOf(TestServer.gisPort)).redirectErrorStream(true).start();
		// Reading one byte blocks until the map server writes something, which the setup takes as
		// the sign that it is ready.
		mapServer.getInputStream().read();
	}

	@AfterAll
	static void stop() {
		mapServer.destroy();
	}

	/**
	 * A null body sends a GET; otherwise the body is posted as a form.
	 */
	static HttpResponse<byte[]> http(String path, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.httpPort + path));
		if (body != null) {
			request.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/x-www-form-urlencoded");
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void gisForwardsToTheMapServerAndAnswersItsImageOrItsRefusal() throws Exception {
		HttpResponse<byte[]> response = http("/gis?SERVICE=WMS&REQUEST=GetMap&WIDTH=64&HEIGHT=32&LAYERS=roads", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("image/png"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.body()));
		assertEquals(64, image.getWidth());
		assertEquals(32, image.getHeight());

		response = http("/gis?SERVICE=WMS&REQUEST=GetCapabilities", null);
		assertEquals(400, response.statusCode());
		assertTrue(new String(response.body()).contains("Only WMS GetMap is served"));
	}

	@Test
	void samlOpensASessionForASignedResponseAndRefusesAChangedOne() throws Exception {
		// The stub runs with the test class path so it can use the same classes and libraries; it
		// is given the user name and the address of /saml.
		Process provider = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs/IdentityProvider.java", "admin", "http://127.0.0.1:" + TestServer.httpPort + "/saml").start();
		String samlResponse = new String(provider.getInputStream().readAllBytes()).trim();
		assertEquals(0, provider.waitFor());

		HttpResponse<byte[]> response = http("/saml", "SAMLResponse=" + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode());
		String token = new String(response.body());
		assertEquals(200, http("/art/devices?token=" + token, null).statusCode());

		// Swapping the user name inside the signed XML breaks the signature, so /saml answers 400.
		String changed = new String(Base64.getDecoder().decode(samlResponse), StandardCharsets.UTF_8).replace(">admin<", ">other<");
		response = http("/saml", "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(changed.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
		assertEquals(400, response.statusCode());
		assertTrue(new String(response.body()).startsWith("Invalid SAML response"));
	}
}

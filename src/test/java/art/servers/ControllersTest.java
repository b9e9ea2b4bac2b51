/*
 * Starts a test server whose configuration has one SMTP entry pointing at an in-process GreenMail
 * server and a Spanish message table. The tests then check three things: adding and deleting a
 * device starts and stops its controller, mail notifications reach the SMTP server and answer
 * false when it cannot be reached, and messages are translated by language. All tests share the
 * static Shared state, so the SMTP port the mail test changes is put back in a finally block.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;
import art.library.utils.mail.MailMessage;
import art.servers.controller.ControllerDevice;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControllersTest {

	/**
	 * dynamicPort lets the system pick a free SMTP port, which is only known once the server has
	 * started.
	 */
	static GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@BeforeAll
	static void start() throws Exception {
		greenMail.start();
		// The port is read after greenMail.start(), so the SMTP entry names the port that is
		// actually bound.
		TestServer.start("controllers", true, ", \"lsmtp\": [{\"smtpHost\": \"127.0.0.1\", \"smtpPort\": " + greenMail.getSmtp().getPort() + ", \"smtpFrom\": \"server@example.org\", \"smtpTo\": [\"operator@example.org\"]}],"
				+ "\"messages\": {\"es\": {\"Starting\": \"Iniciando\"}}");
	}

	@AfterAll
	static void stop() {
		greenMail.stop();
	}

	/**
	 * Polls up to 150 times with a 100 ms pause, about 15 s in all, then tests once more so the
	 * answer reflects the state after the last pause.
	 */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	void theFactoryGivesEachDeviceItsControllerAndRemovesItWithTheDevice() throws Exception {
		DeviceInformation information = new DeviceInformation();
		information.identifier = "f7";
		information.name = "Factory";
		information.number = 7;
		// The controller is created in the background after the device is added, so its presence
		// is polled rather than checked at once.
		Shared.model.addDevices(new DeviceInformation[] { information });
		assertTrue(waitFor(() -> Shared.existsDeviceController("f7")));
		ControllerDevice controller = Shared.getDeviceController("f7");
		assertEquals("f7", controller.getDevice().getIdentifier());
		// A lookup by device class name and number 7 must give the same controller as the lookup
		// by identifier.
		assertEquals(controller, Shared.getDeviceController(Device.class.getName(), 7));
		assertTrue(controller.isAlive());

		Shared.model.deleteDevices(new String[] { "f7" });
		assertTrue(waitFor(() -> !Shared.existsDeviceController("f7")));
		// Once the controller is removed, a lookup by identifier throws ServerException instead of
		// returning null.
		assertThrows(ServerException.class, () -> Shared.getDeviceController("f7"));
		// The controller's thread can outlive its registry entry, so its liveness is polled
		// separately.
		assertTrue(waitFor(() -> !controller.isAlive()));
	}

	@Test
	void mailNotificationsReachEachServerAndAFailingOneAnswersFalse() throws Exception {
		Device device = Shared.model.getDevice("d1");
		assertTrue(Shared.mailNotificacion(device, new MailMessage("Alarm", "Device 1 is off")));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Alarm", received[0].getSubject());
		assertEquals("Device 1 is off", GreenMailUtil.getBody(received[0]));
		assertEquals("operator@example.org", received[0].getAllRecipients()[0].toString());

		// Port 1 has no SMTP server, so the send fails and mailNotificacion answers false instead
		// of throwing; the finally block restores the port because Shared.configuration is shared
		// with the other tests.
		Shared.configuration.lsmtp.get(0).smtpPort = 1;
		try {
			assertFalse(Shared.mailNotificacion(device, new MailMessage("Alarm", "again")));
		} finally {
			Shared.configuration.lsmtp.get(0).smtpPort = greenMail.getSmtp().getPort();
		}
	}

	@Test
	void messagesAreTranslatedWhenTheyHaveATranslation() throws Exception {
		assertEquals("Iniciando", Shared.getMessage("es", "Starting"));
		// A key with no Spanish entry comes back unchanged.
		assertEquals("Finishing", Shared.getMessage("es", "Finishing"));
		// Before setLanguage, the one-argument form answers the key itself; afterwards both it and
		// a null language use the Spanish table.
		assertEquals("Starting", Shared.getMessage("Starting"));
		Shared.setLanguage("es");
		assertEquals("Iniciando", Shared.getMessage("Starting"));
		assertEquals("Iniciando", Shared.getMessage(null, "Starting"));
	}
}

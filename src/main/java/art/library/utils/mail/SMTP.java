/*
 * Sends a mail message through the SMTP server named in its configuration, building a fresh
 * session and recipient list on each send call.
 */
package art.library.utils.mail;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Sends mails through an SMTP server
 */
public class SMTP {

	private final SMTPConfiguration configuration;

	public SMTP(SMTPConfiguration configuration) {
		this.configuration = configuration;
	}

	public void send(MailMessage message) throws Exception {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", configuration.smtpHost);
		properties.put("mail.smtp.port", String.valueOf(configuration.smtpPort));
		// Authentication is on only when a user is set, the same test that picks the
		// Transport.send call below.
		properties.put("mail.smtp.auth", String.valueOf(configuration.smtpUser != null));
		// Connection and read timeouts of 10 seconds keep an unreachable server from blocking the
		// caller indefinitely.
		properties.put("mail.smtp.connectiontimeout", "10000");
		properties.put("mail.smtp.timeout", "10000");
		MimeMessage mime = new MimeMessage(Session.getInstance(properties));
		mime.setFrom(new InternetAddress(configuration.smtpFrom));
		// Each configured address gets the mail as a To recipient.
		for (String to : configuration.smtpTo) {
			mime.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		}
		mime.setSubject(message.subject, "UTF-8");
		mime.setText(message.text, "UTF-8");
		if (configuration.smtpUser != null) {
			Transport.send(mime, configuration.smtpUser, configuration.smtpPassword);
		} else {
			Transport.send(mime);
		}
	}
}

/*
 * Holds the subject and body text that SMTP.send puts into a mail.
 */
package art.library.utils.mail;

/**
 * Message of a mail notification
 */
public class MailMessage {

	public String subject;
	public String text;

	public MailMessage() {
	}

	public MailMessage(String subject, String text) {
		this.subject = subject;
		this.text = text;
	}
}

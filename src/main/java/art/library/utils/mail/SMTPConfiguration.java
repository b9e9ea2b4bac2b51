package art.library.utils.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * SMTP server that sends the notifications, and who receives them
 */
public class SMTPConfiguration {

	public String smtpHost = "127.0.0.1";
	public int smtpPort = 25;
	/**
	 * user to authenticate, null for none
	 */
	public String smtpUser;
	public String smtpPassword;
	public String smtpFrom;
	public List<String> smtpTo = new ArrayList<>();
}

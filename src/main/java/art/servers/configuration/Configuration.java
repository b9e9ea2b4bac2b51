package art.servers.configuration;

import art.library.utils.mail.SMTPConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Configuration of the server, read from NAME.json
 */
public class Configuration {

	public General general = new General();
	/**
	 * SMTP servers of the mail notifications
	 */
	public List<SMTPConfiguration> lsmtp = new ArrayList<>();
	public ConfigurationListener listener;
	public ConfigurationListener listenerRTZ;
	public ConfigurationListenerHttp listenerHttp;
	public Database database;
	/**
	 * names of the symbols of the devices
	 */
	public List<String> symbols = new ArrayList<>();
	/**
	 * translations: language, then message identifier
	 */
	public HashMap<String, HashMap<String, String>> messages = new HashMap<>();

	public static class General {
		public String language = "en";
	}

	/**
	 * Timeless connection and the historical ones
	 */
	public static class Database {
		public Connection timeless;
		public List<Connection> historical = new ArrayList<>();
	}

	public static class Connection {
		public String url;
		public String user;
		public String password;
	}

	public void setLanguage(String language) {
		general.language = language;
	}

	public String getMessage(String identifier) {
		return getMessage(general.language, identifier);
	}

	/**
	 * @return translation of the message, the identifier itself when there is none
	 */
	public String getMessage(String language, String identifier) {
		HashMap<String, String> translations = messages.get(language == null || language.isEmpty() ? general.language : language);
		if (translations == null || !translations.containsKey(identifier)) {
			return identifier;
		}
		return translations.get(identifier);
	}
}

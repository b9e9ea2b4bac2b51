package art.servers.configuration;

/**
 * Configuration of the HTTP listener
 */
public class ConfigurationListenerHttp {

	public int port;
	/**
	 * Basic users of /get and /set, null for none
	 */
	public String readUser;
	public String readPassword;
	public String writeUser;
	public String writePassword;
	/**
	 * address of the map server that /gis forwards to
	 */
	public String gis;
}

package art.servers.configuration;

/**
 * Configuration of a TCP listener
 */
public class ConfigurationListener {

	public String address = "127.0.0.1";
	public int port;
	public String addressExternal;
	public int portExternal;
	/**
	 * maximum number of connections
	 */
	public int connections = 100;
	public int backlog = 0;
	/**
	 * milliseconds: accept timeout, and connection read timeout
	 */
	public int timeout = 0;
	public int timeoutConnection = 0;
	/**
	 * milliseconds to sleep after a call without and with events
	 */
	public int sleepTime = 0;
	public int sleepTimeEvents = 0;
}

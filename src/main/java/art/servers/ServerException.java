package art.servers;

/**
 * Exception of the server
 */
public class ServerException extends Exception {

	private String stackMessage = "";

	public ServerException(String message) {
		super(message);
	}

	/**
	 * @return stack of the original error, "" when none
	 */
	public String getStackMessage() {
		return stackMessage;
	}
}

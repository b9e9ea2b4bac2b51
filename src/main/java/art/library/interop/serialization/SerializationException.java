package art.library.interop.serialization;

/**
 * Exception thrown by the serialization and by the listener operations
 */
public class SerializationException extends Exception {

	private String stackMessage = "";

	public SerializationException(String message) {
		super(message);
	}

	public SerializationException(String message, String stackMessage) {
		super(message);
		this.stackMessage = stackMessage == null ? "" : stackMessage;
	}

	/**
	 * @return stack of the original error, "" when none
	 */
	public String getStackMessage() {
		return stackMessage;
	}
}

/*
 * Creates a trace stamped with the current time, whose action field holds the message.
 */
package art.library.model.transactions.traces;

/**
 * Trace holding only a message
 */
public class Note extends Trace {

	public Note() {
	}

	public Note(int type, String message) {
		this.timestamp = System.currentTimeMillis();
		this.type = type;
		this.action = message;
	}
}

package art.library.model.transactions.traces;

/**
 * Value of a row of the traces table
 */
public class TracePersistance {

	public Trace trace;

	public TracePersistance() {
	}

	public TracePersistance(Trace trace) {
		this.trace = trace;
	}
}

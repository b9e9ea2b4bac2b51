package art.servers.controller;

import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;
import art.servers.Shared;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints the traces of the server, and saves them in the database
 */
public class ControllerListenerDebug extends Controller {

	private static final String[] TYPES = { "", "INFO", "WARNING", "ERROR", "SUCCESS" };

	public ControllerListenerDebug() {
		setName(Shared.getMessage("Controller listener debug"));
	}

	/**
	 * @param trace trace to print
	 * @param isToSaveFile true to save it in the traces table, when there is a database
	 */
	public void println(Trace trace, boolean isToSaveFile) {
		StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(trace.timestamp)));
		line.append(' ').append(trace.type > 0 && trace.type < TYPES.length ? TYPES[trace.type] : String.valueOf(trace.type));
		String separator = " ";
		for (String part : new String[] { trace.service, trace.action, trace.result, trace.resource }) {
			if (part != null) {
				line.append(separator).append(part);
				separator = " | ";
			}
		}
		if (Shared.debug && trace.stack != null) {
			line.append('\n').append(trace.stack);
		}
		if (trace.type == Trace.ERROR) {
			System.err.println(line);
		} else {
			System.out.println(line);
		}
		if (isToSaveFile && Shared.controllerDatabase != null) {
			try {
				Shared.controllerDatabase.historical_addObject(new TracePersistance(trace));
			} catch (Exception exception) {
				System.err.println(exception);
			}
		}
	}
}

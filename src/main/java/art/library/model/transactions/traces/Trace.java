/*
 * Describes one journal entry with its time, severity and context. Its factories stamp the current
 * time and fill type, application, service, action and result. The error factories also fill the
 * stack, either from a text or from a printed exception.
 */
package art.library.model.transactions.traces;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Journal entry of an application
 */
public class Trace {

	public static final int INFORMATION = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;
	public static final int SUCCESS = 4;

	public long timestamp;
	/**
	 * 1 information, 2 warning, 3 error, 4 success
	 */
	public int type;
	public String username;
	public String application;
	public String service;
	/**
	 * Resource and Stack use capitalized JSON names, unlike the other fields.
	 */
	@JsonProperty("Resource")
	public String resource;
	public String sourceComputer;
	public String destinationComputer;
	public String action;
	public String result;
	@JsonProperty("Stack")
	public String stack;

	private static Trace getTrace(int type, String application, String service, String action, String result) {
		Trace trace = new Trace();
		trace.timestamp = System.currentTimeMillis();
		trace.type = type;
		trace.username = application;
		trace.application = application;
		trace.service = service;
		trace.action = action;
		trace.result = result;
		return trace;
	}

	public static Trace getTraceInformation(String application, String service, String action, String result) {
		return getTrace(INFORMATION, application, service, action, result);
	}

	public static Trace getTraceWarning(String application, String service, String action, String result) {
		return getTrace(WARNING, application, service, action, result);
	}

	/**
	 * With a text error, the same text goes to both result and stack.
	 */
	public static Trace getTraceError(String application, String service, String action, String error) {
		Trace trace = getTrace(ERROR, application, service, action, error);
		trace.stack = error;
		return trace;
	}

	public static Trace getTraceError(String application, String service, String action, Exception exception) {
		// result gets the exception's toString, its class and message, while stack gets the full
		// printed trace with its causes.
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		Trace trace = getTrace(ERROR, application, service, action, exception.toString());
		trace.stack = sw.toString();
		return trace;
	}
}

/*
 * Dispatches client operations by the operation parameter: get runs reads and set runs writes on
 * the shared model, converting each parameter through value to the type the model method takes,
 * with a default when the parameter is absent or empty. Any failure is turned into a
 * SerializationException carrying the message and the stack text. Sessions live in a map from
 * URL-decoded token to authentication, guarded by a read/write mutex: login checks the password
 * against the user device and calls openSession, which stores the session; getSession looks it up
 * and logout removes it.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolleyResult;
import art.library.model.devices.user.User;
import art.library.model.transactions.traces.Trace;
import art.library.utils.licence.Licence;
import art.library.utils.synchro.Mutex;
import art.servers.Model;
import art.servers.Shared;
import art.servers.types.HttpAuthentication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Operations of the clients on the model, and their sessions
 */
public class ControllerTransactions extends Controller {

	/**
	 * Keys are the decoded tokens, and lookups compare the token text exactly as passed, so a
	 * token must arrive already URL decoded to match.
	 */
	private final HashMap<String, HttpAuthentication> sessions = new HashMap<>();
	/**
	 * getSession holds it for reading, so lookups run together; openSession and logout hold it
	 * exclusively.
	 */
	private final Mutex mutexSessions = new Mutex();

	public ControllerTransactions() {
		setName(Shared.getMessage("Controller transactions"));
	}

	/**
	 * Runs a read operation, named by the parameter operation
	 */
	public InteropResponse get(InteropParameters parameters) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		String operation = (String) parameters.getParameterValue("operation");
		Model model = Shared.model;
		try {
			// String.valueOf turns a missing operation into the text "null", which reaches default
			// and reports "Operation does not exist: null" instead of failing in the switch.
			switch (String.valueOf(operation)) {
			case "getDevices":
				// When a group is given, the identifier and timestamp parameters are ignored.
				if (parameters.hasParameter("group")) {
					return new InteropResponse(model.getDevices((String) parameters.getParameterValue("group")).toArray());
				}
				return new InteropResponse(model.getDevices((String) parameters.getParameterValue("identifier"), value(parameters, "timestamp", Long.class, 0L)));
			case "getDevice":
				return new InteropResponse(model.getDevice((String) parameters.getParameterValue("identifier")));
			case "getGroups":
				return new InteropResponse(model.getGroups().toArray());
			case "getDevicesHistorical":
				// Omitted bounds become 0 and Long.MAX_VALUE, so the range is open on each missing
				// side.
				return new InteropResponse(model.getDevices((String) parameters.getParameterValue("identifier"), value(parameters, "timestamp1", Long.class, 0L), value(parameters, "timestamp2", Long.class, Long.MAX_VALUE)));
			case "getDevicesWhen":
				// Without a timestamp, the current time is used.
				return new InteropResponse(model.getDevicesWhen((String) parameters.getParameterValue("identifier"), value(parameters, "timestamp", Long.class, System.currentTimeMillis())));
			case "getDevicesNext":
				return new InteropResponse(model.getDevicesNext((String) parameters.getParameterValue("identifier"), value(parameters, "timestamp", Long.class, 0L)));
			case "getDevicesExternal":
				return new InteropResponse(model.getDevicesExternal((String) parameters.getParameterValue("type")));
			case "getDeviceExternal":
				return new InteropResponse(model.getDeviceExternal((String) parameters.getParameterValue("identifier")));
			case "getSymbols":
				return new InteropResponse(model.getSymbols(value(parameters, "timestamp", Long.class, 0L)));
			case "getSymbolsNames":
				// The type defaults to the model's device class name.
				return new InteropResponse(model.getSymbolsNames(value(parameters, "type", String.class, model.deviceClassName)).toArray());
			case "getTraces":
				return new InteropResponse(model.getTraces(language, value(parameters, "timestamp1", Long.class, 0L), value(parameters, "timestamp2", Long.class, Long.MAX_VALUE), (String) parameters.getParameterValue("application"), value(parameters, "limit", Integer.class, 0), value(parameters, "offset", Integer.class, 0)).toArray());
			case "getTraceValues":
				return new InteropResponse(model.getTraceValues((String) parameters.getParameterValue("field"), (String) parameters.getParameterValue("application")).toArray());
			case "getLastTraces":
				return new InteropResponse(model.getLastTraces(language, (String) parameters.getParameterValue("application"), value(parameters, "limit", Integer.class, 0)).toArray());
			case "getEventsController":
				// Defaults when absent: type -1, limit 0, offset -1 and eventType null; the two
				// boolean arguments are always false.
				return new InteropResponse(model.getEventsController(language, value(parameters, "timestamp1", Long.class, 0L), value(parameters, "timestamp2", Long.class, Long.MAX_VALUE), value(parameters, "type", Integer.class, -1), value(parameters, "limit", Integer.class, 0), value(parameters, "offset", Integer.class, -1), false, false, value(parameters, "eventType", Integer.class, null), (String) parameters.getParameterValue("stack"), (String) parameters.getParameterValue("action"), (String) parameters.getParameterValue("service"), (String) parameters.getParameterValue("resource"), (String) parameters.getParameterValue("denominationController")));
			case "getEventsTrolley":
				// The JSON body is read as an EventTrolleyResult, and an empty one is passed when
				// there is no body.
				return new InteropResponse(model.getEventsTrolley(language, value(parameters, "timestamp1", Long.class, 0L), value(parameters, "timestamp2", Long.class, Long.MAX_VALUE), value(parameters, "type", Integer.class, -1), value(parameters, "limit", Integer.class, 0), value(parameters, "offset", Integer.class, -1), value(parameters, "order", Integer.class, 1), value(parameters, "body-content", EventTrolleyResult.class, new EventTrolleyResult())));
			case "getApplication":
				// The presence of timestamp1 selects the range form; a timestamp1 with empty text
				// still counts and is read as 0.
				if (parameters.hasParameter("timestamp1")) {
					return new InteropResponse(model.getApplication(value(parameters, "timestamp1", Long.class, 0L), value(parameters, "timestamp2", Long.class, Long.MAX_VALUE)));
				}
				return new InteropResponse(model.getApplication(value(parameters, "timestamp", Long.class, 0L)));
			case "getApplicationService":
				return new InteropResponse(model.getApplicationService((String) parameters.getParameterValue("service")));
			case "getActions":
				List<DeviceAction> actions = model.getActions(value(parameters, "timestamp1", Long.class, 0L), value(parameters, "timestamp2", Long.class, Long.MAX_VALUE));
				// A null list from the model becomes an empty array, so the answer is an array in
				// both cases.
				return new InteropResponse(actions == null ? new Object[0] : actions.toArray());
			default:
				throw new SerializationException(Shared.getMessage(language, "Operation does not exist") + ": " + operation);
			}
		} catch (Exception exception) {
			// The SerializationException thrown by default passes through exception unchanged.
			throw exception(exception);
		}
	}

	/**
	 * Runs a write operation, named by the parameter operation
	 */
	public InteropResponse set(InteropParameters parameters) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		String operation = (String) parameters.getParameterValue("operation");
		Model model = Shared.model;
		try {
			switch (String.valueOf(operation)) {
			case "addDevices":
				// Builds the array class of the model's information class, e.g. X gives X[].class,
				// so the body is read into that subclass rather than into plain DeviceInformation.
				Class<?> information = Array.newInstance(Class.forName(model.deviceInformationClassName), 0).getClass();
				model.addDevices((DeviceInformation[]) value(parameters, "body-content", information, null));
				return new InteropResponse(Boolean.TRUE);
			case "updateDevices":
				// Same array trick with the model's device class.
				Class<?> devices = Array.newInstance(Class.forName(model.deviceClassName), 0).getClass();
				model.updateDevice((Device[]) value(parameters, "body-content", devices, null));
				return new InteropResponse(Boolean.TRUE);
			case "deleteDevices":
				Object identifiers = parameters.getParameterValue("identifiers");
				// Text such as "a,b" is split into {"a", "b"}; any other value, such as a JSON
				// array or an object from a TCP client, is read as String[].
				model.deleteDevices(identifiers instanceof String ? ((String) identifiers).split(",") : value(parameters, "identifiers", String[].class, null));
				return new InteropResponse(Boolean.TRUE);
			case "updateTrace":
				model.updateTrace(value(parameters, "body-content", Trace.class, null));
				return new InteropResponse(Boolean.TRUE);
			case "addAction":
				model.addAction(value(parameters, "body-content", DeviceAction.class, null));
				return new InteropResponse(Boolean.TRUE);
			// Never fails for an unknown or missing token: the SerializationException from
			// getSession becomes false.
			case "checkToken":
				try {
					getSession((String) parameters.getParameterValue("token"));
					return new InteropResponse(Boolean.TRUE);
				} catch (SerializationException exception) {
					return new InteropResponse(Boolean.FALSE);
				}
			default:
				throw new SerializationException(Shared.getMessage(language, "Operation does not exist") + ": " + operation);
			}
		} catch (Exception exception) {
			throw exception(exception);
		}
	}

	/**
	 * Opens a session of a user of the timeless devices
	 * 
	 * @throws SerializationException for an unknown user or a wrong password
	 */
	public HttpAuthentication login(String username, String password, String address) throws SerializationException {
		User user = null;
		try {
			// The username is looked up encrypted first; the plain username is tried only when
			// that lookup throws, which includes a device that is not a User.
			user = (User) Shared.model.getDeviceExternal(Licence.encrypt(username));
		} catch (Exception exception) {
			try {
				user = (User) Shared.model.getDeviceExternal(username);
			} catch (Exception exception2) {
			}
		}
		// The same message covers an unknown user, a missing configuration and a wrong password; a
		// null password is always rejected.
		if (user == null || user.getDeviceConfiguration() == null || password == null || !password.equals(user.getDeviceConfiguration().password)) {
			throw new SerializationException(Shared.getMessage("Wrong user or password"));
		}
		// The session keeps the username as typed, not its encrypted form.
		return openSession(username, address);
	}

	/**
	 * Opens a session of a user already authenticated
	 * 
	 * @param address address of the client, null when it is not known
	 */
	public HttpAuthentication openSession(String username, String address) throws SerializationException {
		try {
			// Each call adds a new entry, so earlier sessions of the same user stay open until
			// their own logout.
			HttpAuthentication authentication = new HttpAuthentication(username, address);
			mutexSessions.lockWrite();
			try {
				// getHttpToken answers a URL-encoded token, so it is decoded before being stored.
				sessions.put(URLDecoder.decode(authentication.getHttpToken().token, StandardCharsets.UTF_8), authentication);
			} finally {
				mutexSessions.releaseWrite();
			}
			return authentication;
		} catch (Exception exception) {
			throw exception(exception);
		}
	}

	/**
	 * Closes the session of the token
	 */
	public void logout(String token) throws SerializationException {
		mutexSessions.lockWrite();
		try {
			// The check and the removal happen under one write lock, so when two logouts of the
			// same token race, the second one gets Invalid session.
			if (token == null || sessions.remove(token) == null) {
				throw new SerializationException(Shared.getMessage("Invalid session"));
			}
		} finally {
			mutexSessions.releaseWrite();
		}
	}

	/**
	 * @return open session of the token
	 * @throws SerializationException when the session is not open
	 */
	public HttpAuthentication getSession(String token) throws SerializationException {
		mutexSessions.lockRead();
		try {
			// A null token is answered as Invalid session, like an unknown one.
			HttpAuthentication authentication = token == null ? null : sessions.get(token);
			if (authentication == null) {
				throw new SerializationException(Shared.getMessage("Invalid session"));
			}
			return authentication;
		} finally {
			mutexSessions.releaseRead();
		}
	}

	/**
	 * Value of a parameter as the type: values from a query arrive as text,
	 * from a TCP client as objects, and bodies as JSON
	 */
	private static <T> T value(InteropParameters parameters, String name, Class<T> type, T otherwise) throws Exception {
		// Example: timestamp given as the text "25" is not a Long, so it is deserialized to 25; a
		// byte[] body is decoded as UTF-8 first, and any other object is serialized to JSON and
		// read back as the type.
		Object value = parameters.getParameterValue(name);
		if (value == null) {
			return otherwise;
		}
		if (type.isInstance(value)) {
			return type.cast(value);
		}
		String text = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value instanceof String ? (String) value : Serialization.toString(value);
		// Empty text, as from "timestamp=", counts as absent and gives the default.
		if (text.isEmpty()) {
			return otherwise;
		}
		return type.cast(Serialization.deserialize(type, text));
	}

	private static SerializationException exception(Exception exception) {
		if (exception instanceof SerializationException) {
			return (SerializationException) exception;
		}
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		// When there is no message, the exception's toString is used, e.g.
		// "java.lang.NullPointerException"; the stack trace text travels as the second argument.
		return new SerializationException(exception.getMessage() == null ? exception.toString() : exception.getMessage(), sw.toString());
	}
}

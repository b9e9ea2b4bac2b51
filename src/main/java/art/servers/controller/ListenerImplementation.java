package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;
import art.servers.Shared;
import art.servers.types.HttpAuthentication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Calls of the listeners' clients, handed to the transactions of the server
 */
public class ListenerImplementation {

	public InteropResponse get(InteropParameters parameters) throws SerializationException {
		return Shared.controllerTransactions.get(parameters);
	}

	public InteropResponse set(InteropParameters parameters) throws SerializationException {
		return Shared.controllerTransactions.set(parameters);
	}

	/**
	 * Runs the operation, a read when its name starts with get
	 */
	public InteropResponse artic(InteropParameters parameters) throws SerializationException {
		String operation = (String) parameters.getParameterValue("operation");
		if (operation != null && operation.startsWith("get")) {
			return get(parameters);
		}
		return set(parameters);
	}

	/**
	 * @return the user of the session of the parameter token, and its permissions
	 */
	public InteropResponse session(InteropParameters parameters) throws SerializationException {
		HttpAuthentication authentication = Shared.controllerTransactions.getSession((String) parameters.getParameterValue("token"));
		return new InteropResponse(new Object[] { authentication.username, Shared.controllerUserPermissions.getUserPermission(authentication.username) });
	}

	public HttpAuthentication login(String username, String password, String address) throws SerializationException {
		return Shared.controllerTransactions.login(username, password, address);
	}

	/**
	 * Opens a session of the parameters username and password
	 * 
	 * @param type text to answer the token, otherwise the authentication
	 */
	public InteropResponse login(InteropParameters parameters, String type, String address) throws SerializationException {
		HttpAuthentication authentication = login((String) parameters.getParameterValue("username"), (String) parameters.getParameterValue("password"), address);
		if (!type.equalsIgnoreCase("text")) {
			return new InteropResponse((Object) authentication);
		}
		try {
			InteropResponse response = new InteropResponse(authentication.getHttpToken().token);
			response.mime = "text/plain";
			return response;
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}

	/**
	 * Closes the session of the parameter token
	 */
	public InteropResponse logout(InteropParameters parameters, String address) throws SerializationException {
		Shared.controllerTransactions.logout((String) parameters.getParameterValue("token"));
		return new InteropResponse(Boolean.TRUE);
	}

	/**
	 * Forwards the query to the map server of the HTTP listener
	 * 
	 * @return bytes of the answer, with its content type
	 */
	public InteropResponse gis(String rawQuery) throws SerializationException {
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(Shared.configuration.listenerHttp.gis + "?" + rawQuery).toURL().openConnection();
			try {
				int status = connection.getResponseCode();
				if (status != 200) {
					InputStream error = connection.getErrorStream();
					throw new SerializationException("Map server " + status + (error == null ? "" : ": " + new String(error.readAllBytes(), StandardCharsets.UTF_8)));
				}
				InteropResponse response = new InteropResponse(connection.getInputStream().readAllBytes());
				response.mime = connection.getContentType();
				return response;
			} finally {
				connection.disconnect();
			}
		} catch (SerializationException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new SerializationException(exception.toString());
		}
	}

	/**
	 * Opens a session for the user that the identity provider's response names
	 */
	public InteropResponse saml(InteropParameters parameters) throws SerializationException {
		throw new SerializationException("SAML is not configured");
	}
}

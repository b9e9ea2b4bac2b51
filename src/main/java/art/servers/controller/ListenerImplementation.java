package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.user.User;
import art.servers.Shared;
import art.servers.types.HttpAuthentication;

import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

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
			return new InteropResponse(authentication);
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
	 * Validates the identity provider's posted SAMLResponse with the settings
	 * onelogin.saml.properties of the configuration's folder, and opens a
	 * session for its NameID when it is a stored user
	 * 
	 * @return token of the session, as /login answers it
	 */
	public InteropResponse saml(InteropParameters parameters) throws SerializationException {
		try {
			Properties properties = new Properties();
			try (InputStream input = new FileInputStream(new File(new File(Shared.getApplicationName()).getAbsoluteFile().getParentFile(), "onelogin.saml.properties"))) {
				properties.load(input);
			}
			Saml2Settings settings = new SettingsBuilder().fromProperties(properties).build();
			InteropParameters form = new InteropParameters(new String((byte[]) parameters.getParameterValue("body-content"), StandardCharsets.UTF_8));
			HttpRequest request = new HttpRequest(settings.getSpAssertionConsumerServiceUrl().toString(), HttpRequest.EMPTY_PARAMETERS).addParameter("SAMLResponse", (String) form.getParameterValue("SAMLResponse"));
			SamlResponse response = new SamlResponse(settings, request);
			if (!response.isValid()) {
				throw new SerializationException(Shared.getMessage("Invalid SAML response") + ": " + response.getError());
			}
			if (!(Shared.model.getDeviceExternal(response.getNameId()) instanceof User)) {
				throw new SerializationException(Shared.getMessage("Wrong user or password"));
			}
			InteropResponse result = new InteropResponse(Shared.controllerTransactions.openSession(response.getNameId(), null).getHttpToken().token);
			result.mime = "text/plain";
			return result;
		} catch (SerializationException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new SerializationException(exception.toString());
		}
	}
}

package art.servers.types;

import art.library.interop.serialization.Serialization;
import art.library.utils.licence.Licence;
import art.servers.Shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Session of a user logged in from an address
 */
public class HttpAuthentication {

	public String username;
	public String address;
	/**
	 * time of the login
	 */
	public long timestamp;
	@JsonIgnore
	public long lastRequestTimestamp;

	public HttpAuthentication() {
	}

	public HttpAuthentication(String username, String address) {
		this.username = username;
		this.address = address;
		this.timestamp = System.currentTimeMillis();
		this.lastRequestTimestamp = timestamp;
	}

	/**
	 * Token of the session
	 */
	public static class HttpToken {
		/**
		 * URL encoded encryption of the session
		 */
		public String token;
	}

	public HttpToken getHttpToken() throws Exception {
		HttpToken result = new HttpToken();
		result.token = URLEncoder.encode(Licence.encrypt(Serialization.toString(this)), StandardCharsets.UTF_8);
		return result;
	}

	/**
	 * @return true when the session is open and was opened from this address,
	 *         or from an address that the session does not know
	 */
	public boolean isTokenValid(String address) {
		try {
			return (this.address == null || this.address.equals(address)) && Shared.controllerTransactions.getSession(URLDecoder.decode(getHttpToken().token, StandardCharsets.UTF_8)) != null;
		} catch (Exception exception) {
			return false;
		}
	}
}

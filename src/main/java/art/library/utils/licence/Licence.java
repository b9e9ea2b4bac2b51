package art.library.utils.licence;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encryption of texts with an AES key made when the class loads
 */
public class Licence {

	private static final SecretKey key;

	static {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			key = generator.generateKey();
		} catch (Exception exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @throws Exception when the text was not encrypted with this key
	 */
	public static String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}

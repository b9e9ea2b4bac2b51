package art.library.utils.resources;

import java.io.InputStream;

/**
 * Resources of the class path
 */
public class Resources {

	/**
	 * @return bytes of the resource
	 * @throws Exception when the resource does not exist
	 */
	public static byte[] getResourceData(String name) throws Exception {
		try (InputStream input = Resources.class.getClassLoader().getResourceAsStream(name)) {
			if (input == null) {
				throw new Exception("Resource does not exist: " + name);
			}
			return input.readAllBytes();
		}
	}

	/**
	 * @return bytes of the resource, an empty array when it does not exist
	 */
	public static byte[] getResourceBytes(String name) {
		try {
			return getResourceData(name);
		} catch (Exception exception) {
			return new byte[0];
		}
	}
}

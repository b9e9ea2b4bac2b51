/*
 * Converts objects to and from JSON with one shared Jackson mapper. clone round-trips an object
 * through JSON bytes, equals compares JSON trees, and compress and decompress wrap the JSON in
 * gzip. Failures become SerializationException carrying only the message, except in clone, which
 * throws the unchecked IllegalArgumentException.
 */
package art.library.interop.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * JSON serialization of objects: their public fields are the JSON
 */
public class Serialization {

	/**
	 * Getters and setters are hidden, so only public fields are read and written. Unknown
	 * properties are skipped on read, and an object with no public field writes as {} instead of
	 * failing.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.PUBLIC_ONLY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public static String toString(Object object) throws SerializationException {
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}

	public static String toPrettyString(Object object) throws SerializationException {
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}

	public static Object deserialize(Class<?> clazz, String data) throws SerializationException {
		try {
			return mapper.readValue(data, clazz);
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}

	public static Object deserialize(Class<?> clazz, File file) throws SerializationException {
		try {
			return mapper.readValue(file, clazz);
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}

	/**
	 * @return deep copy of the object, of its same class
	 */
	public static Object clone(Object object) {
		try {
			// Reads back as the runtime class of the argument, so a subclass stays a subclass. A
			// null argument fails at getClass and comes out as IllegalArgumentException.
			return mapper.readValue(mapper.writeValueAsBytes(object), object.getClass());
		} catch (Exception exception) {
			throw new IllegalArgumentException(exception.getMessage(), exception);
		}
	}

	/**
	 * @return true when both objects give the same JSON
	 */
	public static boolean equals(Object object1, Object object2) throws SerializationException {
		try {
			// Trees are compared rather than strings, so the order of fields does not affect the
			// result.
			return mapper.valueToTree(object1).equals(mapper.valueToTree(object2));
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}

	/**
	 * @return gzip of the JSON of the object, an empty array for null
	 */
	public static byte[] compress(Object object) throws SerializationException {
		// Null yields zero bytes instead of gzipped JSON, and decompress fails on such an empty
		// array with SerializationException.
		if (object == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The gzip stream must close before toByteArray, since closing writes the gzip
			// trailer; reading the buffer inside this block would give truncated data.
			try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
				mapper.writeValue(gzip, object);
			}
			return bos.toByteArray();
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}

	public static Object decompress(Class<?> clazz, byte[] data) throws SerializationException {
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return mapper.readValue(gzip, clazz);
		} catch (Exception exception) {
			throw new SerializationException(exception.getMessage());
		}
	}
}

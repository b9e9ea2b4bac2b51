package art.library.interop;

/**
 * Response of an operation
 */
public class InteropResponse {

	public Object[] value = new Object[0];
	/**
	 * mime type of the value, null means JSON
	 */
	public String mime = null;
	/**
	 * file name when the value is a download
	 */
	public String name = null;
	/**
	 * true when the value is sent as an array
	 */
	public boolean array = false;

	public InteropResponse() {
	}

	public InteropResponse(Object value) {
		this.value = new Object[] { value };
	}

	public InteropResponse(Object[] value) {
		this.value = value;
		this.array = true;
	}

	public Object[] getValue() {
		return value;
	}
}

/*
 * Holds one name and value pair, the item that InteropParameters keeps and looks up by name.
 */
package art.library.interop;

/**
 * Named parameter of an operation
 */
public class InteropParameter {

	public String name;
	public Object value;

	public InteropParameter() {
	}

	public InteropParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}

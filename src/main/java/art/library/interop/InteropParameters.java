/*
 * Collects the named parameters of an operation in an ordered list, built empty or parsed from a
 * URL query string. Lookups walk the list and take the first entry with an equal name. So
 * setParameter overwrites that first match or appends a new entry, while addParameter always
 * appends, even when the name is already there.
 */
package art.library.interop;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of an operation, from a query or sent by a client
 */
public class InteropParameters {

	public List<InteropParameter> parameters = new ArrayList<>();

	public InteropParameters() {
	}

	/**
	 * @param rawQuery query of an URL, name=value pairs URL encoded
	 */
	public InteropParameters(String rawQuery) {
		if (rawQuery == null) {
			return;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.length() > 0) {
				int index = pair.indexOf('=');
				// A pair without '=' becomes a name with an empty value: "a&b=2" gives a with ""
				// and b with "2".
				String name = index < 0 ? pair : pair.substring(0, index);
				String value = index < 0 ? "" : pair.substring(index + 1);
				// Decoding runs after splitting, so an encoded %26 or %3D inside a name or value
				// stays part of that name or value.
				addParameter(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
	}

	public boolean hasParameter(String name) {
		return getParameter(name) != null;
	}

	/**
	 * @return value of the parameter, null when absent
	 */
	public Object getParameterValue(String name) {
		InteropParameter parameter = getParameter(name);
		return parameter == null ? null : parameter.value;
	}

	public void addParameter(InteropParameter parameter) {
		parameters.add(parameter);
	}

	public void addParameter(String name, Object value) {
		addParameter(new InteropParameter(name, value));
	}

	public void setParameter(String name, Object value) {
		InteropParameter parameter = getParameter(name);
		if (parameter == null) {
			addParameter(name, value);
		} else {
			parameter.value = value;
		}
	}

	private InteropParameter getParameter(String name) {
		for (InteropParameter parameter : parameters) {
			if (parameter.name.equals(name)) {
				return parameter;
			}
		}
		return null;
	}
}

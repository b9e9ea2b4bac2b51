/*
 * Checks the round trips of Serialization: compressing and decompressing parameters and responses,
 * reading a JSON array into a typed array, clone against equals, and a user's configuration
 * surviving toString and deserialize. The helper builds an Application with identifier a and only
 * an information name.
 */
package art.library.interop.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.application.Application;
import art.library.model.devices.user.User;
import art.library.model.devices.user.UserConfiguration;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SerializationTest {

	static Application application(String name) {
		Application application = new Application("a");
		application.information = new DeviceInformation();
		application.information.name = name;
		return application;
	}

	@Test
	void compressedParametersAndResponsesComeBack() throws Exception {
		InteropParameters parameters = new InteropParameters("service=transactions&operation=get%20Devices&version=1");
		InteropParameters back = (InteropParameters) Serialization.decompress(InteropParameters.class, Serialization.compress(parameters));
		// The %20 of the query is decoded when the parameters are parsed, so the operation comes
		// back with a space.
		assertEquals("get Devices", back.getParameterValue("operation"));
		assertNull(back.getParameterValue("missing"));

		InteropResponse response = (InteropResponse) Serialization.decompress(InteropResponse.class, Serialization.compress(new InteropResponse(new Object[] { application("x") })));
		assertTrue(response.array);
		// After decompression, the array elements are maps rather than Application objects, so the
		// name is reached through nested maps.
		assertEquals("x", ((Map<?, ?>) ((Map<?, ?>) response.getValue()[0]).get("information")).get("name"));
		// Compressing null gives an empty byte array.
		assertEquals(0, Serialization.compress(null).length);
	}

	@Test
	void anArrayClassGivesAnArrayAndUnknownPropertiesAreIgnored() throws Exception {
		// The unknown property other is ignored rather than failing the read.
		DeviceInformation[] information = (DeviceInformation[]) Serialization.deserialize(DeviceInformation[].class, "[{\"identifier\": \"a\", \"other\": 1}, {\"identifier\": \"b\"}]");
		assertEquals(2, information.length);
		assertEquals("b", information[1].getIdentifier());
	}

	@Test
	void cloneIsADeepCopyOfTheSameClassWithoutRealtime() throws Exception {
		Application application = application("x");
		application.realtime = new DeviceRealtime();
		Application clone = (Application) Serialization.clone(application);
		assertNotSame(application.information, clone.information);
		// The clone drops realtime, yet equals still holds, so the comparison does not count it.
		assertNull(clone.realtime);
		assertTrue(Serialization.equals(application, clone));
		// Changing the clone's name leaves the original unchanged and makes the two unequal.
		clone.information.name = "y";
		assertEquals("x", application.information.name);
		assertFalse(Serialization.equals(application, clone));
	}

	@Test
	void aUserKeepsItsConfigurationClass() throws Exception {
		User user = new User("u");
		user.configuration = new UserConfiguration();
		user.getDeviceConfiguration().password = "p";
		User back = (User) Serialization.deserialize(User.class, Serialization.toString(user));
		assertEquals("p", back.getDeviceConfiguration().password);
	}
}

// Stand-in identity provider: not a real one, and no sign-in happens. It prints, base64 encoded,
// a SAML response for the given user name, its assertion signed with the key pair kept beside
// this file (identity-provider.key and identity-provider.crt), as a provider would post it to /saml.
// Run: java -cp target/art-server-1.0.0.jar stubs/IdentityProvider.java USER [ACS URL] [SP ENTITY ID]

import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class IdentityProvider {

	public static final String ENTITY_ID = "stand-in-identity-provider";

	public static void main(String[] args) throws Exception {
		String user = args[0];
		String acs = args.length > 1 ? args[1] : "http://127.0.0.1:7080/saml";
		String audience = args.length > 2 ? args[2] : "art-server";
		Path folder = Path.of(System.getProperty("stubs", "stubs"));
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		String later = Instant.now().plus(5, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
		String assertionId = "_" + UUID.randomUUID();
		// The assertion is unencrypted and has no attribute statement, only the NameID, which a
		// real provider may encrypt or enrich with attributes.
		String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
				+ "<saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
				+ "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + user + "</saml:NameID>"
				+ "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\"" + later + "\" Recipient=\"" + acs + "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + later + "\"><saml:AudienceRestriction><saml:Audience>" + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + assertionId + "\"><saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
				+ "</saml:Assertion>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(assertion.getBytes(StandardCharsets.UTF_8)));
		String signed = Util.addSign(document, Util.loadPrivateKey(Files.readString(folder.resolve("identity-provider.key"))), Util.loadCert(Files.readString(folder.resolve("identity-provider.crt"))), Constants.RSA_SHA256, Constants.SHA256);
		// There is no InResponseTo attribute, so the response is an unsolicited,
		// provider-initiated one rather than a reply to a request from the service provider, and
		// only the assertion inside it is signed.
		String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + acs + "\">"
				+ "<saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ signed.replaceFirst("^<\\?xml[^>]*\\?>", "")
				+ "</samlp:Response>";
		System.out.println(Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)));
	}
}

/*
 * Tests that a SAML response logs a user in only when its assertion is signed with the key whose
 * certificate the identity provider option holds. The one-time setup creates an RSA key pair with
 * keytool. It keeps the private key in a static field for signing and puts the certificate,
 * Base64-encoded, into a shared option. createSignedResponse builds a response with a validity
 * window around the current time and signs the assertion in place, and encode turns it into the
 * Base64 text a browser posts. The tests give that text to SamlConfigurationCache directly, change
 * it after signing, or post it to a running TestServer.
 */
package com.melnevo.core.authenticate.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.ws.rs.BadRequestException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Tests that only SAML responses signed by the configured identity provider log users in. */
class SamlConfigurationCacheTest {

	private static PrivateKey privateKey;

	/**
	 * The single identity provider configuration that the tests pass to the cache and copy into
	 * the server's options; its certificate belongs to privateKey.
	 */
	private static SamlAuthenticationOption option;

	/** Creates the key pair and certificate of the identity provider with the JDK's keytool. */
	@BeforeAll
	static void createIdentityProviderKey(@TempDir Path directory) throws Exception {
		// The key store is written into the JUnit temporary directory, so nothing stays on disk
		// after the class has run.
		File keyStoreFile = directory.resolve("idp.p12").toFile();
		// keytool is taken from the running JDK's java.home rather than from the PATH; a validity
		// of 2 days covers the test run, and inheritIO puts keytool's output into the test log.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret",
				"-keypass", "secret").inheritIO().start();
		// A nonzero exit code means no usable key store was written, so the setup fails here
		// instead of later when loading the file.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "secret".toCharArray());
		}
		// The alias must match the -alias given to keytool, and the key password is the same as
		// the one given with -keypass.
		privateKey = (PrivateKey) keyStore.getKey("idp", "secret".toCharArray());
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate("idp");
		option = new SamlAuthenticationOption();
		option.identityProviderEntityId = "https://idp.example";
		// The option holds the certificate as Base64 of its DER encoding, the same form the server
		// test later sends as JSON.
		option.identityProviderCertificate = Base64.getEncoder().encodeToString(certificate.getEncoded());
	}

	/** Returns a response for the user whose assertion is signed by the identity provider. */
	private static Document createSignedResponse(String userName) throws Exception {
		// Instant.toString yields ISO-8601 UTC text; the window runs from 60 seconds before now to
		// 300 seconds after, so the checks run immediately after this call fall inside it.
		Instant now = Instant.now();
		// The user name is pasted into the XML unescaped, so callers pass plain names; the
		// assertion's ID a1 is what the signature reference "#a1" points to.
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"r1\">"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a1\">"
				+ "<saml:Issuer>https://idp.example</saml:Issuer>"
				+ "<saml:Subject><saml:NameID>" + userName + "</saml:NameID></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300)
				+ "\"/></saml:Assertion></samlp:Response>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the saml and samlp prefixes would not resolve, and
		// getElementsByTagNameNS in the tampering test would find no NameID.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The XML string has no whitespace between elements, so the last child of the response is
		// the assertion element; a formatted string would make it a text node and the cast would
		// fail.
		Element assertion = (Element) document.getDocumentElement().getLastChild();
		// Without a schema the parser does not treat ID as an ID attribute, and the "#a1"
		// reference could not be resolved during signing.
		assertion.setIdAttribute("ID", true);

		XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform leaves the Signature element out of the digest, which is
		// required because that element is inserted inside the signed assertion.
		Reference reference = signatureFactory.newReference("#a1",
				signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
				List.of(signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
				null, null);
		SignedInfo signedInfo = signatureFactory.newSignedInfo(
				signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
						(C14NMethodParameterSpec) null),
				signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
		// With the assertion as parent in the sign context, the Signature is appended inside the
		// assertion, so only the assertion is covered and not the Status or response wrapper.
		signatureFactory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(privateKey, assertion));
		return document;
	}

	/** Returns the Base64 encoding of the document, as posted by the browser. */
	private static String encode(Document document) throws Exception {
		StringWriter writer = new StringWriter();
		// A default identity transformer writes the whole DOM, signature included; its text is
		// then encoded as UTF-8 bytes and Base64.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return Base64.getEncoder().encodeToString(writer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A signed response logs in the user named by it. */
	@Test
	void signedResponseNamesUser() throws Exception {
		SamlUser user = SamlConfigurationCache.getInstance().getUserFromResponse(encode(createSignedResponse("alice")),
				List.of(option));
		assertEquals("alice", user.getMelnevoUserName());
	}

	/** A response whose user was changed after signing is rejected. */
	@Test
	void tamperedResponseIsRejected() throws Exception {
		Document document = createSignedResponse("alice");
		// Replacing the NameID after signing changes the assertion's digest, so verification must
		// fail and the cache must report a bad request.
		document.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0)
				.setTextContent("admin");
		String response = encode(document);
		assertThrows(BadRequestException.class,
				() -> SamlConfigurationCache.getInstance().getUserFromResponse(response, List.of(option)));
	}

	/**
	 * A signed response posted to the running server logs the existing user in with a session cookie, also through
	 * the legacy form endpoint; one for an unknown user is refused while users are not created automatically.
	 */
	@Test
	void serverLogsInUserOfSignedResponse(@TempDir File serverDirectory) throws Exception {
		try (TestServer server = TestServer.start(serverDirectory)) {
			// The option id auth.saml/Corp has its slash percent-encoded so that it stays one path
			// segment; 204 means it was stored with no response body.
			assertEquals(204, server.put("api/options/server/auth.saml%2FCorp", "{\"identityProviderEntityId\":\""
					+ option.identityProviderEntityId + "\",\"identityProviderCertificate\":\""
					+ option.identityProviderCertificate + "\"}").statusCode());
			// alice exists as a local user before she logs in, which is what lets the signed
			// response for her succeed.
			assertEquals(204, server.put("api/users/alice", "{\"username\":\"alice\",\"firstName\":\"A\","
					+ "\"lastName\":\"A\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],"
					+ "\"authenticator\":\"HashedStored\",\"newPassword\":\"pw\"}").statusCode());

			HttpResponse<String> login = postResponse(server, "api/auth/saml/authenticate", "alice");
			// 303 is the redirect after a successful login; the body is passed as message so a
			// failure shows the server's answer.
			assertEquals(303, login.statusCode(), login.body());
			// Only the name=value part before the first semicolon is kept, dropping cookie
			// attributes, so it can be sent back in a Cookie header.
			String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
			// A 200 answer on the user resource shows that the cookie carries a logged-in session.
			assertEquals(200, server.send(HttpRequest.newBuilder(server.uri("api/users/alice")).header("Cookie", cookie))
					.statusCode());
			assertEquals(303, postResponse(server, "auth-saml", "alice").statusCode());

			// bob's response is validly signed but he has no account, so the server answers 404
			// rather than creating him.
			assertEquals(404, postResponse(server, "api/auth/saml/authenticate", "bob").statusCode());
		}
	}

	/** Posts the signed response for the user to the path as the browser does, in the form field "SAMLResponse". */
	private static HttpResponse<String> postResponse(TestServer server, String path, String user) throws Exception {
		// The Base64 text can contain plus, slash and equals signs, so it is URL-encoded; an
		// unencoded plus would be read as a space and break the signature.
		return server.send(HttpRequest.newBuilder(server.uri(path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers
						.ofString("SAMLResponse=" + URLEncoder.encode(encode(createSignedResponse(user)),
								StandardCharsets.UTF_8))));
	}
}

package com.melnevo.core.authenticate.saml;

import jakarta.ws.rs.BadRequestException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Verifies SAML 2.0 responses of the configured identity providers and extracts the authenticated user. Keeps the
 * parsed certificates of the identity providers.
 */
public class SamlConfigurationCache {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Namespace of SAML assertions. */
	private static final String ASSERTION_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:assertion";

	/** Namespace of the SAML protocol. */
	private static final String PROTOCOL_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:protocol";

	/** Status code of a successful response. */
	private static final String SUCCESS_STATUS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	/** Allowed difference between the clocks of identity provider and this server. */
	private static final Duration CLOCK_SKEW = Duration.ofMinutes(2);

	/** The singleton instance. */
	private static final SamlConfigurationCache INSTANCE = new SamlConfigurationCache();

	/** The parsed certificates by their text. */
	private final Map<String, X509Certificate> certificates = new HashMap<>();

	/** Returns the singleton instance. */
	public static SamlConfigurationCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Verifies the (Base64-encoded) response against the identity provider that issued it and returns the user.
	 *
	 * @throws BadRequestException
	 *             if the response is invalid, not signed by the identity provider or not meant for this instance.
	 */
	public SamlUser getUserFromResponse(String base64Response, List<SamlAuthenticationOption> options)
			throws BadRequestException {
		Document document = parse(base64Response);
		Element response = document.getDocumentElement();
		if (!PROTOCOL_NAMESPACE.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())) {
			throw new BadRequestException("Not a SAML response.");
		}
		checkStatus(response);

		// Exactly one assertion, so that the verified assertion is the one that is read.
		NodeList assertions = document.getElementsByTagNameNS(ASSERTION_NAMESPACE, "Assertion");
		if (assertions.getLength() != 1) {
			throw new BadRequestException("The SAML response must contain exactly one (unencrypted) assertion.");
		}
		Element assertion = (Element) assertions.item(0);
		if (assertion.getParentNode() != response) {
			throw new BadRequestException("Unexpected position of the SAML assertion.");
		}

		String issuer = getChildText(assertion, ASSERTION_NAMESPACE, "Issuer");
		SamlAuthenticationOption option = findOption(options, issuer);
		verifySignature(response, assertion, getCertificate(option));
		checkConditions(assertion, option);

		Element subject = getChild(assertion, ASSERTION_NAMESPACE, "Subject");
		String nameId = subject == null ? null : getChildText(subject, ASSERTION_NAMESPACE, "NameID");
		SamlUser user = new SamlUser(option, nameId, readAttributes(assertion));
		String userName = user.getMelnevoUserName();
		if (userName == null || userName.isBlank()) {
			throw new BadRequestException("The SAML assertion does not name the user.");
		}
		return user;
	}

	/** Parses the response without resolving any external entities. */
	private static Document parse(String base64Response) {
		try {
			byte[] xml = Base64.getMimeDecoder().decode(base64Response);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			factory.setXIncludeAware(false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (IllegalArgumentException | ParserConfigurationException | SAXException | IOException e) {
			throw new BadRequestException("Invalid SAML response: " + e.getMessage(), e);
		}
	}

	/** Fails unless the response reports success. */
	private static void checkStatus(Element response) {
		Element status = getChild(response, PROTOCOL_NAMESPACE, "Status");
		Element statusCode = status == null ? null : getChild(status, PROTOCOL_NAMESPACE, "StatusCode");
		if (statusCode == null || !SUCCESS_STATUS.equals(statusCode.getAttribute("Value"))) {
			throw new BadRequestException("The identity provider did not authenticate the user.");
		}
	}

	/** Returns the option of the issuer; an option without entity ID matches if it is the only one. */
	private static SamlAuthenticationOption findOption(List<SamlAuthenticationOption> options, String issuer) {
		for (SamlAuthenticationOption option : options) {
			if (option.identityProviderEntityId != null && option.identityProviderEntityId.equals(issuer)) {
				return option;
			}
		}
		if (options.size() == 1 && (options.get(0).identityProviderEntityId == null
				|| options.get(0).identityProviderEntityId.isEmpty())) {
			return options.get(0);
		}
		throw new BadRequestException("No SAML identity provider is configured for issuer " + issuer);
	}

	/** Returns the parsed certificate of the identity provider. */
	private synchronized X509Certificate getCertificate(SamlAuthenticationOption option) {
		String text = option.identityProviderCertificate;
		X509Certificate certificate = certificates.get(text);
		if (certificate == null) {
			try {
				String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
			} catch (CertificateException | IllegalArgumentException e) {
				LOGGER.error("Invalid certificate of SAML identity provider " + option.identityProviderEntityId, e);
				throw new BadRequestException("The certificate of the identity provider is invalid.", e);
			}
			certificates.put(text, certificate);
		}
		return certificate;
	}

	/**
	 * Verifies that the response or the assertion is signed with the certificate, and that the signature covers the
	 * whole signed element.
	 */
	private static void verifySignature(Element response, Element assertion, X509Certificate certificate) {
		response.setIdAttribute("ID", true);
		assertion.setIdAttribute("ID", true);
		boolean verified = false;
		for (Element signedElement : List.of(response, assertion)) {
			Element signature = getChild(signedElement, XMLSignature.XMLNS, "Signature");
			if (signature == null) {
				continue;
			}
			try {
				DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
				context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
				XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
				List<?> references = xmlSignature.getSignedInfo().getReferences();
				if (references.size() != 1 || !("#" + signedElement.getAttribute("ID"))
						.equals(((Reference) references.get(0)).getURI())) {
					throw new BadRequestException("The SAML signature does not cover the signed element.");
				}
				if (!xmlSignature.validate(context)) {
					throw new BadRequestException("Invalid signature of the SAML response.");
				}
				verified = true;
			} catch (MarshalException | XMLSignatureException e) {
				throw new BadRequestException("Invalid signature of the SAML response: " + e.getMessage(), e);
			}
		}
		if (!verified) {
			throw new BadRequestException("The SAML response is not signed.");
		}
	}

	/** Checks the validity period and the audience of the assertion. */
	private static void checkConditions(Element assertion, SamlAuthenticationOption option) {
		Element conditions = getChild(assertion, ASSERTION_NAMESPACE, "Conditions");
		if (conditions == null) {
			if (option.serviceProviderEntityId != null && !option.serviceProviderEntityId.isEmpty()) {
				throw new BadRequestException("The SAML assertion names no audience.");
			}
			return;
		}
		Instant now = Instant.now();
		try {
			String notBefore = conditions.getAttribute("NotBefore");
			if (!notBefore.isEmpty() && now.plus(CLOCK_SKEW).isBefore(Instant.parse(notBefore))) {
				throw new BadRequestException("The SAML assertion is not yet valid.");
			}
			String notOnOrAfter = conditions.getAttribute("NotOnOrAfter");
			if (!notOnOrAfter.isEmpty() && !now.minus(CLOCK_SKEW).isBefore(Instant.parse(notOnOrAfter))) {
				throw new BadRequestException("The SAML assertion has expired.");
			}
		} catch (DateTimeParseException e) {
			throw new BadRequestException("Invalid validity period of the SAML assertion.", e);
		}
		String entityId = option.serviceProviderEntityId;
		NodeList audiences = conditions.getElementsByTagNameNS(ASSERTION_NAMESPACE, "Audience");
		if (entityId == null || entityId.isEmpty()) {
			return;
		}
		for (int i = 0; i < audiences.getLength(); i++) {
			if (entityId.equals(audiences.item(i).getTextContent().trim())) {
				return;
			}
		}
		throw new BadRequestException("The SAML assertion is meant for another service provider.");
	}

	/** Returns the first value of each attribute of the assertion. */
	private static Map<String, String> readAttributes(Element assertion) {
		Map<String, String> attributes = new HashMap<>();
		NodeList attributeElements = assertion.getElementsByTagNameNS(ASSERTION_NAMESPACE, "Attribute");
		for (int i = 0; i < attributeElements.getLength(); i++) {
			Element attribute = (Element) attributeElements.item(i);
			String value = getChildText(attribute, ASSERTION_NAMESPACE, "AttributeValue");
			if (value != null) {
				attributes.putIfAbsent(attribute.getAttribute("Name"), value);
			}
		}
		return attributes;
	}

	/** Returns the first child element with the given name, or null. */
	private static Element getChild(Element parent, String namespace, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && namespace.equals(child.getNamespaceURI())
					&& localName.equals(child.getLocalName())) {
				return (Element) child;
			}
		}
		return null;
	}

	/** Returns the trimmed text of the first child element with the given name, or null. */
	private static String getChildText(Element parent, String namespace, String localName) {
		Element child = getChild(parent, namespace, localName);
		if (child == null) {
			return null;
		}
		return child.getTextContent().trim();
	}
}

package com.melnevo.core.authenticate.saml;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Utility methods for the SAML login. */
public class SamlUtils {

	/**
	 * Creates the metadata XML of this instance as service provider, to be configured at the identity provider.
	 * Problems (e.g. a missing assertion consumer service URL) are added to the hints.
	 */
	public static String createServiceProviderConfiguration(SamlAuthenticationOption option,
			String assertionConsumerServiceUrl, List<String> hints) {
		String entityId = option.serviceProviderEntityId;
		if (StringUtils.isEmpty(entityId)) {
			hints.add("No service provider entity ID configured, so the URL of the consumer service is used.");
			entityId = StringUtils.defaultString(assertionConsumerServiceUrl);
		}
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"")
				.append(escape(entityId)).append("\">\n");
		xml.append("  <md:SPSSODescriptor AuthnRequestsSigned=\"false\" WantAssertionsSigned=\"true\" "
				+ "protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n");
		xml.append("    <md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>\n");
		if (assertionConsumerServiceUrl != null) {
			xml.append("    <md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" "
					+ "Location=\"").append(escape(assertionConsumerServiceUrl)).append("\" index=\"0\"/>\n");
		}
		xml.append("  </md:SPSSODescriptor>\n");
		xml.append("</md:EntityDescriptor>\n");
		return xml.toString();
	}

	/** Escapes the text for an XML attribute. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}

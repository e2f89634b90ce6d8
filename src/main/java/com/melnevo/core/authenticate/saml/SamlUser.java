package com.melnevo.core.authenticate.saml;

import java.util.Map;

/** A user authenticated by a verified SAML response. */
public class SamlUser {

	/** The option of the identity provider that authenticated the user. */
	private final SamlAuthenticationOption samlServer;

	/** The name ID of the subject. */
	private final String nameId;

	/** The first value of each attribute of the assertion. */
	private final Map<String, String> attributes;

	public SamlUser(SamlAuthenticationOption samlServer, String nameId, Map<String, String> attributes) {
		this.samlServer = samlServer;
		this.nameId = nameId;
		this.attributes = attributes;
	}

	/** Returns the option of the identity provider. */
	public SamlAuthenticationOption getSamlServer() {
		return samlServer;
	}

	/** Returns the value of the attribute, or null if it is missing. */
	public String getAttribute(String name) {
		if (name == null) {
			return null;
		}
		return attributes.get(name);
	}

	/** Returns the username: the configured username attribute, or the name ID. */
	public String getMelnevoUserName() {
		if (samlServer.userNameAttribute == null || samlServer.userNameAttribute.isEmpty()) {
			return nameId;
		}
		return getAttribute(samlServer.userNameAttribute);
	}
}

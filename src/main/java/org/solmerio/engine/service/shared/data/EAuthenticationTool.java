package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Methods to authenticate users
 */
@ExportToTypeScript
public enum EAuthenticationTool {
	/**
	 * Only MELNEVO and SAML pass false; every other constant uses the one-argument constructor,
	 * which marks it external.
	 */
	MELNEVO("Melnevo", false),

	CROWD("Crowd"),

	LDAP("LDAP"),

	GITHUB("GitHub"),

	/** Team Foundation Server */
	TFS("Azure DevOps"),

	SAML("SAML", false);

	private final String displayName;
	private final boolean isExternal;

	private EAuthenticationTool(String displayName) {
		this(displayName, true);
	}

	private EAuthenticationTool(String displayName, boolean isExternal) {
		this.displayName = displayName;
		this.isExternal = isExternal;
	}

	/** Returns the displayable name of this authenticator */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns whether this is an external tool.
	 */
	public boolean isExternal() {
		return isExternal;
	}

	@Override
	public String toString() {
		// Gives the display name, so string conversion differs from name().
		return getDisplayName();
	}
}

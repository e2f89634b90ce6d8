package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Data class for the list of finding blacklist entries to provide the resolved user for frontends.
 */
@ExportToTypeScript
public class UserResolvedFindingBlacklistInfo extends FindingBlacklistInfo {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The resolved User */
	@JsonProperty("resolvedUser")
	private final User resolvedUser;

	/** Constructor to store an existing {@link FindingBlacklistInfo}. */
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo findingBlacklistInfo,
											UserAliasLookup userAliasLookup) {
		super(findingBlacklistInfo);
		// getUser reads the user copied by the super constructor. The user is resolved through the
		// alias lookup and sanitized before it is exposed to frontends.
		resolvedUser = userAliasLookup.resolveUserAndSanitize(this.getUser());
	}
}

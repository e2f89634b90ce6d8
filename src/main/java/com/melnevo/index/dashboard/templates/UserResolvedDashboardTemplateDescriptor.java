package com.melnevo.index.dashboard.templates;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A dashboard template together with the resolved user that owns it, as shown to clients. */
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	/** The owner, null if the user is unknown. */
	@JsonProperty("ownerUser")
	private final User ownerUser;

	/** Constructor. */
	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor template,
			UserAliasLookup userAliasLookup) {
		super(template);
		this.ownerUser = userAliasLookup.resolveUserAndSanitize(template.owner);
	}

	/** Resolves the owners of the templates. */
	public static List<DashboardTemplateDescriptor> resolveUsers(List<DashboardTemplateDescriptor> templates,
			UserAliasLookup userAliasLookup) {
		return CollectionUtils.map(templates,
				template -> new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup));
	}
}

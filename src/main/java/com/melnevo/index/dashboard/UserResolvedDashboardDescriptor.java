package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A dashboard as shown to the current user: with its resolved owner, whether it is one of the user's favorites and
 * whether the user may edit it.
 */
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	/** The owner, null if the user is unknown. */
	@JsonProperty("ownerUser")
	private final User ownerUser;

	/** Whether the dashboard is a favorite of the current user. */
	@JsonProperty("isFavorite")
	private final boolean isFavorite;

	/** Whether the current user may change the dashboard. */
	@JsonProperty("canBeModified")
	private final boolean canBeModified;

	/** Constructor. */
	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboard, boolean isFavorite,
			ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		name = dashboard.name;
		owner = dashboard.owner;
		author = dashboard.author;
		comment = dashboard.comment;
		setDescriptor(dashboard.getDescriptor());
		getAccessEntries().addAll(dashboard.getAccessEntries());
		this.ownerUser = userAliasLookup.resolveUserAndSanitize(dashboard.owner);
		this.isFavorite = isFavorite;
		this.canBeModified = dashboard.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);
	}

	/** Resolves the dashboards for the user, marking those whose qualified names are among the favorites. */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(List<DashboardDescriptor> dashboards,
			Set<String> favorites, ServicePermissions permissions, User user, UserAliasLookup userAliasLookup)
			throws StorageException {
		List<UserResolvedDashboardDescriptor> result = new ArrayList<>();
		for (DashboardDescriptor dashboard : dashboards) {
			result.add(new UserResolvedDashboardDescriptor(dashboard, favorites.contains(dashboard.getQualifiedName()),
					permissions, user, userAliasLookup));
		}
		return result;
	}
}

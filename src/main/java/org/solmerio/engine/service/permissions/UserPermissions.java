package org.solmerio.engine.service.permissions;

import jakarta.ws.rs.ForbiddenException;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.shared.data.User;

/**
 * The effective permissions of a user: global permissions, project permissions, basic permissions and the
 * configuration features derived from them. Built by the {@link UserPermissionsProvider}.
 */
public class UserPermissions {

	/** The user these permissions belong to, null for an unknown user. */
	private final User user;

	/** The global permissions. */
	private final Set<EGlobalPermission> globalPermissions = EnumSet.noneOf(EGlobalPermission.class);

	/** The configuration features the user may access. */
	private final Set<EConfigurationFeature> configurationFeatures = EnumSet.noneOf(EConfigurationFeature.class);

	/** The project permissions. */
	private final ProjectPermissions projectPermissions = new ProjectPermissions();

	/** The basic permissions. */
	private final BasicPermissions basicPermissions = new BasicPermissions();

	/** Creates empty permissions for an unknown user. */
	public UserPermissions() {
		this(null);
	}

	/** Creates empty permissions for the given user. */
	public UserPermissions(User user) {
		this.user = user;
	}

	/** Returns the user (may be null). */
	public User getUser() {
		return user;
	}

	/** Returns the user these permissions belong to, failing if there is none. */
	public User getLoggedInUserChecked() throws ForbiddenException {
		if (user == null) {
			throw new ForbiddenException("No user is logged in.");
		}
		return user;
	}

	/** Adds the permissions of the global role (ignored if null, e.g. for a removed role). */
	void addGlobalPermissions(GlobalRole role) {
		if (role != null) {
			globalPermissions.addAll(role.getPermissions());
		}
	}

	/** Returns the global permissions. */
	public Set<EGlobalPermission> getGlobalPermissions() {
		return globalPermissions;
	}

	/** Returns whether the user has the global permission. */
	public boolean hasGlobalPermission(EGlobalPermission permission) {
		return globalPermissions.contains(permission);
	}

	/** Checks that the user has the global permission, throws a {@link ForbiddenException} otherwise. */
	public void checkGlobalPermission(EGlobalPermission permission) throws ForbiddenException {
		if (!hasGlobalPermission(permission)) {
			String message = "The current user doesn't have the global permission '" + permission.readableName + "'";
			AuditLogs.failedGlobalPermissionCheck(permission, message);
			throw new ForbiddenException(message);
		}
	}

	/** Adds a configuration feature. */
	void addConfigurationFeature(EConfigurationFeature feature) {
		configurationFeatures.add(feature);
	}

	/** Returns whether the user may access the configuration feature. */
	public boolean hasConfigurationFeature(EConfigurationFeature feature) {
		return configurationFeatures.contains(feature);
	}

	/** Returns the configuration features. */
	public Set<EConfigurationFeature> getConfigurationFeatures() {
		return configurationFeatures;
	}

	/** Returns the project permissions. */
	public ProjectPermissions getProjectPermissions() {
		return projectPermissions;
	}

	/** Returns the basic permissions. */
	BasicPermissions getBasicPermissions() {
		return basicPermissions;
	}
}

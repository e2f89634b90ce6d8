package org.solmerio.engine.service.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A role is an aggregated set of {@link EBasicPermission}s for a
 * specific {@link EBasicPermissionScope}.
 */
@ExportToTypeScript
public enum EBasicRole implements IRole<EBasicPermission> {

	/** The viewer role grants access to basic view operations. */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	/** The editor role extends viewer operations by edit operations. */
	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/**
	 * The owner allows all basic operations on the respective scope, i.e. view,
	 * edit, delete and assigning roles.
	 */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	/**
	 * Returned by both getReadableName and toString.
	 */
	private final String readableName;

	/** Same as the permissions in {@link IRole}, but stored as {@link EnumSet}. */
	private final EnumSet<EBasicPermission> permissions;

	/** Constructor. */
	private EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
		this.readableName = readableName;
		// The EnumSet is stored as passed and handed out by getPermissions, so every holder of
		// this constant shares one set. Callers must not modify it.
		this.permissions = permissions;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		// The basic role does not have a description as it has a quite self explanatory
		// name.
		return null;
	}

	/**
	 * Returns the shared set itself: VIEWER gives {VIEW}, and OWNER gives all four basic
	 * permissions.
	 */
	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}

	/** Returns the readable name. */
	@Override
	public String toString() {
		return readableName;
	}

	/** Basic roles are not mutable. */
	@Override
	public boolean isMutable() {
		// Built-in roles are fixed, unlike RoleBase roles, which default to mutable.
		return false;
	}

}

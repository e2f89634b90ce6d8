package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Possible permissions that are used in additional permission scopes to manage
 * base resources like users, groups or settings.
 */
@ExportToTypeScript
public enum EBasicPermission {

	/** Permission to view the resource. */
	VIEW("View"),

	/** Permission to edit the resource. */
	EDIT("Edit"),

	/** Permission to delete the resource. */
	DELETE("Delete"),

	/** Permission to manage role assignments for the resource. */
	EDIT_ROLES("Assign Roles");

	/** The readable name. */
	public final String readableName;

	/** Constructor. */
	private EBasicPermission(String readableName) {
		// Any constant added here is granted to EBasicRole.OWNER at once, since that role is built
		// with EnumSet.allOf.
		this.readableName = readableName;
	}
}

package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The possible permission scope types. */
@ExportToTypeScript
public enum EPermissionScopeType {

	/** Permission scope for basic resources. */
	BASIC("Basic"),

	/** Permission scope for project-specific permissions. */
	PROJECTS("Projects"),

	/** Permission scope for global permissions. */
	MELNEVO("Melnevo");

	/** The name of the scope type. */
	public final String name;

	/** Constructor. */
	private EPermissionScopeType(String name) {
		// This public field is separate from Enum.name(), which still returns the constant name.
		this.name = name;
	}

	/** Returns the name. */
	@Override
	public String toString() {
		// Yields the readable form: PROJECTS prints as "Projects", while valueOf still needs
		// "PROJECTS".
		return name;
	}
}

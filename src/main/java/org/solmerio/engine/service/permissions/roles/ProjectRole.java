package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * User defined role for project permission scope type.
 */
@ExportToTypeScript
public class ProjectRole extends RoleBase<EProjectPermission> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates a new role. */
	public ProjectRole(String readableName, String description, Set<EProjectPermission> permissions) {
		// Always yields a mutable role. Only the JSON constructor takes isMutable explicitly.
		super(readableName, description, permissions);
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public ProjectRole(@JsonProperty(READABLE_NAME_PROPERTY) String readableName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(IS_MUTABLE_PROPERTY) boolean isMutable,
			@JsonProperty(PERMISSIONS_PROPERTY) Set<EProjectPermission> permissions) {
		// The keys match the RoleBase field annotations, so a role round-trips through JSON with
		// its mutability kept.
		super(readableName, description, isMutable, permissions);
	}

	/**
	 * Creates a new project role.
	 */
	public ProjectRole(String readableName, String description, EProjectPermission... permissions) {
		// Duplicate arguments collapse into a single set entry.
		super(readableName, description, permissions);
	}
}

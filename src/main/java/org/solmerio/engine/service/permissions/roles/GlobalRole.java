package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * User defined role for global permission scope type.
 */
@ExportToTypeScript
public class GlobalRole extends RoleBase<EGlobalPermission> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates a new role. */
	public GlobalRole(String readableName, String description, Set<EGlobalPermission> permissions) {
		// Roles created through this constructor are always mutable. Only the JSON constructor can
		// yield an immutable one.
		super(readableName, description, permissions);
	}

	/** Creates a new role. */
	public GlobalRole(String readableName, String description, EGlobalPermission... permissions) {
		// Duplicate arguments collapse into a single set entry.
		super(readableName, description, permissions);
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public GlobalRole(@JsonProperty(READABLE_NAME_PROPERTY) String readableName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(IS_MUTABLE_PROPERTY) boolean isMutable,
			@JsonProperty(PERMISSIONS_PROPERTY) Set<EGlobalPermission> permissions) {
		// The property names come from RoleBase constants that also annotate its fields, so
		// written and read JSON use the same keys.
		super(readableName, description, isMutable, permissions);
	}

}

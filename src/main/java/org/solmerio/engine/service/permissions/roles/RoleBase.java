package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base implementation for {@link IRole}
 */
@ExportToTypeScript
public abstract class RoleBase<T extends Object> implements IRole<T>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The different properties as constants for easier access. */
	protected static final String READABLE_NAME_PROPERTY = "readableName";
	/**
	 * These names are shared by the field annotations and the subclasses' JSON creators, so
	 * changing one renames its JSON key in both directions at once.
	 */
	protected static final String DESCRIPTION_PROPERTY = "description";
	protected static final String PERMISSIONS_PROPERTY = "permissions";
	protected static final String IS_MUTABLE_PROPERTY = "isMutable";

	/** The readable name. */
	@JsonProperty(READABLE_NAME_PROPERTY)
	private final String readableName;

	/** The description. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The permissions of the role. */
	@JsonProperty(PERMISSIONS_PROPERTY)
	private final @ExportAsType("Array<string>") Set<T> permissions;

	/** Determines if the role is mutable or not. */
	@JsonProperty(IS_MUTABLE_PROPERTY)
	private final boolean isMutable;

	/** Constructor. Sets a role deemed as mutable. */
	protected RoleBase(String readableName, String description, Set<T> permissions) {
		// Every non-JSON construction path ends here, which is why user-built roles default to
		// mutable.
		this(readableName, description, true, permissions);
	}

	/** Constructor. */
	protected RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is kept as given, not copied, so later changes by the caller show through
		// getPermissions.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Convenience constructor. */
	protected RoleBase(String readableName, String description, T[] permissions) {
		// Duplicates in the array collapse. An empty array yields a role with no permissions.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** Returns the readable name. */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Returns the description. */
	@Override
	public String getDescription() {
		return description;
	}

	/** Returns the permissions. */
	@Override
	public Set<T> getPermissions() {
		// Returns the stored set itself, not a copy.
		return permissions;
	}

	/** Returns the readable name. */
	@Override
	public String toString() {
		return getReadableName();
	}

	/**
	 * Defaults to true unless set false through the four-argument constructor.
	 */
	@Override
	public boolean isMutable() {
		return this.isMutable;
	}

}

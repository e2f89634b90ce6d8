package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/**
 * A role bundles a set of permissions under a readable name, which also
 * identifies the role in role assignments.
 *
 * @param <T>
 *            the type of the permissions granted by the role.
 */
public interface IRole<T> {

	/** Returns the readable name, which is the identifier of the role. */
	String getReadableName();

	/** Returns the description (may be null). */
	String getDescription();

	/** Returns the permissions granted by this role. */
	Set<T> getPermissions();

	/** Returns whether the role may be changed or removed by users. */
	boolean isMutable();
}

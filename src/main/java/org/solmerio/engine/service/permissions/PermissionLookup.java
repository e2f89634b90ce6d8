package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A lookup table for permissions
 */
@ExportToTypeScript
public class PermissionLookup<T> {
	/**
	 * These JSON names and the exported TypeScript types form the client-facing shape, so renaming
	 * them changes the wire format.
	 */
	@JsonProperty("instanceGlobalPermissions")
	private final @ExportAsType("string[]") Set<T> instanceGlobalPermissions;

	@JsonProperty("instanceSpecificPermissions")
	private final @ExportAsType("Record<string, string[]>") Map<String, Set<T>> instanceSpecificPermissions;

	/**
	 * Both collections are stored as given, without copying, so later changes to them show through
	 * this lookup.
	 */
	PermissionLookup(Set<T> globalPermissions, Map<String, Set<T>> instanceSpecificPermissions) {
		this.instanceGlobalPermissions = globalPermissions;
		this.instanceSpecificPermissions = instanceSpecificPermissions;
	}

	/**
	 * Returns a set containing the permissions stored for a given instance,
	 * including the global ones. Note that the returned set might be empty.
	 *
	 * @param instanceId the ID of the instance that we want to get the
	 *                   permissions for.
	 */
	public Set<T> getPermissions(
			String instanceId
	) {
		// An instance with no entry gets only the global permissions.
		return CollectionUtils.unionSet(
				this.instanceGlobalPermissions,
				this.instanceSpecificPermissions.getOrDefault(instanceId, CollectionUtils.emptySet())
		);
	}

	/**
	 * Returns a set containing the permissions stored for the given instances,
	 * including the global ones. Note that the returned set might be empty.
	 *
	 * @param instanceIds the IDs of the instances we want to get the permissions for.
	 */
	public Set<T> getPermissions(
			List<String> instanceIds
	) {
		// IDs with no entry are skipped. An empty list yields only the global permissions.
		return CollectionUtils.unionSet(
				this.instanceGlobalPermissions,
				instanceIds.stream()
						.map(this.instanceSpecificPermissions::get)
						.filter(Objects::nonNull)
						.flatMap(Collection::stream)
						.collect(Collectors.toSet())
		);
	}

	/** Returns whether the given permission is satisfied for the instance */
	public boolean hasPermission(String instanceId, T permission) {
		return getPermissions(instanceId).contains(permission);
	}

	Map<String, Set<T>> getInstanceSpecificPermissions() {
		// Read-only view, so package callers cannot change the stored map.
		return CollectionUtils.asUnmodifiable(instanceSpecificPermissions);
	}
}

package org.solmerio.engine.service.permissions;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Keeps only the items whose ID is granted a given permission by a {@link PermissionLookup}.
 *
 * @param <T>
 *            the type of the filtered items.
 * @param <P>
 *            the type of the permission.
 */
public class PermissionFilter<T, P> {

	/** The lookup to check against. */
	private final PermissionLookup<P> permissionLookup;

	/** Extracts the instance ID from an item. */
	private final Function<T, String> idExtractor;

	/** The required permission. */
	private final P permission;

	public PermissionFilter(PermissionLookup<P> permissionLookup, Function<T, String> idExtractor, P permission) {
		this.permissionLookup = permissionLookup;
		this.idExtractor = idExtractor;
		this.permission = permission;
	}

	/** Returns the items for which the permission is granted, in their order. */
	public List<T> filter(List<T> items) {
		return CollectionUtils.filter(items, item -> permissionLookup.hasPermission(idExtractor.apply(item), permission));
	}
}

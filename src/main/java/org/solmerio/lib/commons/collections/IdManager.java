package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out consecutive ids (0, 1, ...) for objects; equal objects get the same id.
 */
public class IdManager<T> {

	/** The ids by object. */
	private final Map<T, Integer> ids = new HashMap<>();

	/** Returns the id of the object, assigning the next free one if it has none yet. */
	public int obtainId(T object) {
		return ids.computeIfAbsent(object, key -> ids.size());
	}
}

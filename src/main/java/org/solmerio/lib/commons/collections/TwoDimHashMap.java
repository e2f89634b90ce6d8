package org.solmerio.lib.commons.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * A map whose values are addressed by two keys.
 */
public class TwoDimHashMap<K1, K2, V> {

	/** The values by first and second key. */
	private final Map<K1, Map<K2, V>> map = new HashMap<>();

	/** Stores the value for the keys and returns the value stored before (or null). */
	public V putValue(K1 firstKey, K2 secondKey, V value) {
		return map.computeIfAbsent(firstKey, key -> new HashMap<>()).put(secondKey, value);
	}

	/** Adds all values of the other map, replacing values for the same keys. */
	public void putAll(TwoDimHashMap<? extends K1, ? extends K2, ? extends V> other) {
		for (Map.Entry<? extends K1, ? extends Map<? extends K2, ? extends V>> entry : other.map.entrySet()) {
			map.computeIfAbsent(entry.getKey(), key -> new HashMap<>()).putAll(entry.getValue());
		}
	}

	/** Returns the value for the keys or null. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		return secondMap.get(secondKey);
	}

	/** Returns whether there is a value for the keys. */
	public boolean containsKey(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		return secondMap != null && secondMap.containsKey(secondKey);
	}

	/** Returns the value for the keys, computing and storing it first if there is none. */
	public V computeIfAbsent(K1 firstKey, K2 secondKey, BiFunction<? super K1, ? super K2, ? extends V> function) {
		return map.computeIfAbsent(firstKey, key -> new HashMap<>()).computeIfAbsent(secondKey,
				key -> function.apply(firstKey, key));
	}

	/** Returns the first keys. */
	public Set<K1> getFirstKeys() {
		return map.keySet();
	}

	/** Returns the second keys used with the first key. */
	public Set<K2> getSecondKeys(K1 firstKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return Collections.emptySet();
		}
		return secondMap.keySet();
	}

	/** Returns the map from the second keys to the values for the first key, or null if there is none. */
	public Map<K2, V> getSecondMap(K1 firstKey) {
		return map.get(firstKey);
	}

	/** Removes all values. */
	public void clear() {
		map.clear();
	}
}

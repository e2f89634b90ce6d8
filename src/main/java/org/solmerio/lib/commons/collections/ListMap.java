package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A map from a key to a list of values.
 */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ListMap() {
		// empty
	}

	/** Copy constructor. */
	public ListMap(CollectionMap<? extends K, ? extends V, ?> other) {
		addAll(other);
	}

	/** Constructor with the values of the map from keys to collections. This reads the JSON form. */
	@JsonCreator
	public ListMap(Map<? extends K, ? extends Collection<? extends V>> map) {
		addAll(map);
	}

	/** Creates a map with one value for the key. */
	public static <K, V> ListMap<K, V> of(K key, V value) {
		ListMap<K, V> result = new ListMap<>();
		result.add(key, value);
		return result;
	}

	/** Creates a map with one value each for both keys. */
	public static <K, V> ListMap<K, V> of(K key1, V value1, K key2, V value2) {
		ListMap<K, V> result = of(key1, value1);
		result.add(key2, value2);
		return result;
	}

	@Override
	protected List<V> createCollection() {
		return new ArrayList<>();
	}

	@Override
	protected List<V> emptyCollection() {
		return Collections.emptyList();
	}

	/** Returns a map from the keys to arrays of their values. */
	@SuppressWarnings("unchecked")
	public Map<K, V[]> collectionsToArrays(Class<V> type) {
		Map<K, V[]> result = new LinkedHashMap<>();
		forEach((key, values) -> result.put(key, values.toArray((V[]) Array.newInstance(type, values.size()))));
		return result;
	}
}

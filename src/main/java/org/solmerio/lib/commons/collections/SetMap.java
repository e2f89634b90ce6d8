package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A map from a key to a set of values.
 */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SetMap() {
		// empty
	}

	/** Copy constructor. */
	public SetMap(CollectionMap<? extends K, ? extends V, ?> other) {
		addAll(other);
	}

	/** Constructor with the values of the map from keys to collections. This reads the JSON form. */
	@JsonCreator
	public SetMap(Map<? extends K, ? extends Collection<? extends V>> map) {
		addAll(map);
	}

	@Override
	protected Set<V> createCollection() {
		return new HashSet<>();
	}

	@Override
	protected Set<V> emptyCollection() {
		return Collections.emptySet();
	}

	/** Returns a new map from each value to the keys whose sets hold it. */
	public SetMap<V, K> invert() {
		SetMap<V, K> result = new SetMap<>();
		forEach((key, values) -> {
			for (V value : values) {
				result.add(value, key);
			}
		});
		return result;
	}

	/** Returns a new map with the same keys and the mapped values. */
	public <W> SetMap<K, W> mapValues(Function<? super V, ? extends W> mapper) {
		SetMap<K, W> result = new SetMap<>();
		forEach((key, values) -> {
			for (V value : values) {
				result.add(key, mapper.apply(value));
			}
			result.addAll(key, Collections.emptySet());
		});
		return result;
	}

	/** Returns a new map with the mapped keys and the same values; keys mapped alike have their sets joined. */
	public <L> SetMap<L, V> mapKeys(Function<? super K, ? extends L> mapper) {
		SetMap<L, V> result = new SetMap<>();
		forEach((key, values) -> result.addAll(mapper.apply(key), values));
		return result;
	}
}

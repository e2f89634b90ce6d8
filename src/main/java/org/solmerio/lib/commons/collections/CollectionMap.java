package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Base class of maps from a key to a collection of values ({@link ListMap}, {@link SetMap}). Keys keep the
 * order in which they were first added.
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Iterable<Map.Entry<K, C>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The collections by key. */
	private final Map<K, C> map = new LinkedHashMap<>();

	/** Creates a new, empty collection for a key. */
	protected abstract C createCollection();

	/** Returns an empty collection that cannot be changed. */
	protected abstract C emptyCollection();

	/** Adds the value to the collection of the key. Returns whether the collection changed. */
	public boolean add(K key, V value) {
		return getOrCreateCollection(key).add(value);
	}

	/** Adds the value to the collection of the key unless it is null. */
	public void addIfNotNull(K key, V value) {
		if (value != null) {
			add(key, value);
		}
	}

	/** Adds the values to the collection of the key (which is created even if there are no values). */
	public void addAll(K key, Collection<? extends V> values) {
		getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the map from keys to collections. */
	public void addAll(Map<? extends K, ? extends Collection<? extends V>> other) {
		for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : other.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Adds all values of the other map. */
	public void addAll(CollectionMap<? extends K, ? extends V, ?> other) {
		for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : other.map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	private C getOrCreateCollection(K key) {
		return map.computeIfAbsent(key, k -> createCollection());
	}

	/** Returns the collection of the key or null if there is none. */
	public C getCollection(K key) {
		return map.get(key);
	}

	/** Returns the collection of the key or an empty one if there is none. */
	public C getCollectionOrEmpty(K key) {
		return getCollectionOrElse(key, emptyCollection());
	}

	/** Returns the collection of the key or the default if there is none. */
	public C getCollectionOrElse(K key, C defaultCollection) {
		C collection = map.get(key);
		if (collection == null) {
			return defaultCollection;
		}
		return collection;
	}

	/** Returns whether there is a collection for the key. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns the keys. */
	public UnmodifiableSet<K> getKeys() {
		return new UnmodifiableSet<>(map.keySet());
	}

	/** Returns the keys. */
	public Set<K> keySet() {
		return map.keySet();
	}

	/** Returns the entries from the keys to their collections. */
	public Set<Map.Entry<K, C>> entrySet() {
		return map.entrySet();
	}

	/** Returns the map from the keys to their collections, which cannot be changed. This is the JSON form. */
	@JsonValue
	protected Map<K, C> getMap() {
		return Collections.unmodifiableMap(map);
	}

	/** Iterates the entries from the keys to their collections. */
	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		return map.entrySet().iterator();
	}

	/** Returns all values in one collection. */
	public C getValues() {
		C result = createCollection();
		for (C collection : map.values()) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the number of values in all collections. */
	public int getValueCount() {
		int count = 0;
		for (C collection : map.values()) {
			count += collection.size();
		}
		return count;
	}

	/** Returns the number of keys. */
	public int size() {
		return map.size();
	}

	/** Returns whether there are no keys. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes all keys. */
	public void clear() {
		map.clear();
	}

	/** Calls the action for each key and its collection. */
	public void forEach(BiConsumer<? super K, ? super C> action) {
		map.forEach(action);
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && map.equals(((CollectionMap<?, ?, ?>) other).map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}

package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An unmodifiable view of a map. Every method that would change the map throws
 * {@link UnsupportedOperationException}.
 */
public class UnmodifiableMap<K, V> extends AbstractMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The unmodifiable view of the wrapped map. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<? extends K, ? extends V> map) {
		if (map == null) {
			throw new IllegalArgumentException("Underlying map may not be null!");
		}
		this.map = Collections.unmodifiableMap(map);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public Collection<V> values() {
		return map.values();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}

package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that compares its elements by identity ({@code ==}) rather than {@link Object#equals(Object)}.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The elements, as keys. */
	private final Map<E, Boolean> map = new IdentityHashMap<>();

	/** Constructor. */
	public IdentityHashSet() {
		// empty
	}

	/** Constructor with initial elements. */
	public IdentityHashSet(Collection<? extends E> elements) {
		addAll(elements);
	}

	@Override
	public boolean add(E element) {
		return map.put(element, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object element) {
		return map.remove(element) != null;
	}

	@Override
	public boolean contains(Object element) {
		return map.containsKey(element);
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}
}

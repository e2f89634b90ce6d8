package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * An unmodifiable view of a set. Every method that would change the set throws
 * {@link UnsupportedOperationException}.
 */
public class UnmodifiableSet<E> extends AbstractSet<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The unmodifiable view of the wrapped set. */
	private final Set<E> set;

	/** Constructor. */
	public UnmodifiableSet(Set<? extends E> set) {
		if (set == null) {
			throw new IllegalArgumentException("Underlying set may not be null!");
		}
		this.set = Collections.unmodifiableSet(set);
	}

	@Override
	public boolean contains(Object element) {
		return set.contains(element);
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}

/*
 * Gives a read-only view of a list: the constructor rejects null and keeps an unmodifiable view of
 * it, and each query here delegates to that view, so later changes to the wrapped list show
 * through. Writes through this object throw, because AbstractList's add, set and remove do, and
 * iterators come from the read-only view.
 */
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * An unmodifiable view of a list. Every method that would change the list throws
 * {@link UnsupportedOperationException}.
 */
public class UnmodifiableList<E> extends AbstractList<E> implements RandomAccess, Serializable {

	private static final long serialVersionUID = 1L;

	/** The unmodifiable view of the wrapped list. */
	private final List<E> list;

	/** Constructor. */
	public UnmodifiableList(List<? extends E> list) {
		if (list == null) {
			throw new IllegalArgumentException("Underlying list may not be null!");
		}
		// Wrapping it read-only also lets the List<? extends E> be held as List<E>, since only
		// reads reach it.
		this.list = Collections.unmodifiableList(list);
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean contains(Object element) {
		return list.contains(element);
	}

	@Override
	public int indexOf(Object element) {
		return list.indexOf(element);
	}

	@Override
	public int lastIndexOf(Object element) {
		return list.lastIndexOf(element);
	}

	@Override
	public Iterator<E> iterator() {
		return list.iterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return list.listIterator(index);
	}

	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		// The range is wrapped again, so it stays read-only and tracks the same list; list.subList
		// checks the bounds.
		return new UnmodifiableList<>(list.subList(fromIndex, toIndex));
	}
}

package org.solmerio.engine.core.stream;

import java.util.Iterator;

import org.solmerio.lib.commons.function.RunnableWithException;
import org.jspecify.annotations.Nullable;

/**
 * An analogue to {@link java.util.Iterator}, but it may throw an {@link Exception} of {@code E}.
 * 
 * @param <T>
 *            The type of the elements to return by this iterator.
 * @param <E>
 *            The type of {@link Exception} this iterator may throw.
 */
public interface IIteratorWithException<T, E extends Exception> extends AutoCloseable {

	boolean hasNext() throws E;

	T next() throws E;

	@Override
	void close() throws E;

	/**
	 * Adapts a plain Iterator: hasNext and next never throw E, only onClose may. A null onClose
	 * makes close do nothing.
	 */
	static <T, E extends Exception> IIteratorWithException<T, E> ofIterator(Iterator<T> iterator,
			@Nullable RunnableWithException<E> onClose) {
		return new IIteratorWithException<>() {
			@Override
			public boolean hasNext() throws E {
				return iterator.hasNext();
			}

			@Override
			public T next() throws E {
				return iterator.next();
			}

			@Override
			public void close() throws E {
				if (onClose != null) {
					onClose.run();
				}
			}
		};
	}

}

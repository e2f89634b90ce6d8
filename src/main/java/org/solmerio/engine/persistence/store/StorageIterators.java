package org.solmerio.engine.persistence.store;

import org.solmerio.lib.commons.function.FunctionWithException;

/** Utility methods for {@link StorageIterator}s. */
public class StorageIterators {

	/**
	 * Returns an iterator that applies the mapping to each element of the given iterator when it is requested. The
	 * elements are mapped one after the other in iteration order, so the mapping may keep state between calls.
	 */
	public static <T, R> StorageIterator<R> mapSequentially(StorageIterator<T> iterator,
			FunctionWithException<? super T, ? extends R, StorageException> mapping) {
		return new StorageIterator<>() {
			@Override
			public boolean hasNext() throws StorageException {
				return iterator.hasNext();
			}

			@Override
			public R next() throws StorageException {
				return mapping.apply(iterator.next());
			}
		};
	}
}

package org.solmerio.engine.persistence.store;

/** Iterator over elements that are read lazily from a store. */
public interface StorageIterator<T> {

	/** Returns whether there is a further element. */
	boolean hasNext() throws StorageException;

	/** Returns the next element. */
	T next() throws StorageException;
}

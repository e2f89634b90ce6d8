package org.solmerio.engine.persistence.index.keyed;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Index of objects stored under the keys given by their {@link IKeyedObjectDescriber}. */
public interface IKeyedObjectIndex<T> {

	/** Returns the describer of the objects. */
	IKeyedObjectDescriber<T> getDescriber();

	/** Returns the object with the given key or <code>null</code>. */
	T getById(String key) throws StorageException;

	/** Returns the objects with the given keys, in this order; keys without an object are skipped. */
	List<T> getByIds(List<String> keys) throws StorageException;

	/** Returns all objects, ordered by key. */
	List<T> getAllObjects() throws StorageException;
}

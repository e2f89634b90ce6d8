package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Base class of indexes storing (serialized) objects under the keys given by their describer. */
public abstract class KeyedObjectIndexBase<T> extends IndexBase implements IKeyedObjectIndex<T> {

	/** The describer of the objects. */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor. */
	protected KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store);
		this.describer = describer;
	}

	/** {@inheritDoc} */
	@Override
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/** {@inheritDoc} */
	@Override
	public T getById(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getByIds(List<String> keys) throws StorageException {
		List<T> objects = new ArrayList<>();
		for (byte[] value : store.getWithStrings(keys)) {
			if (value != null) {
				objects.add(StorageUtils.deserialize(value));
			}
		}
		return objects;
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getAllObjects() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> {
			synchronized (values) {
				values.add(value);
			}
		});
		return StorageUtils.deserializeValues(values);
	}

	/** Removes the data of commits after the given timestamp of their branch. */
	public abstract void performRollback(Map<String, Long> timestampByBranch) throws StorageException;
}

package org.solmerio.engine.service.base;

import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for services that manage elements stored in a value index under
 * a key derived from the element.
 *
 * @param <T>
 *            the type of the managed elements
 */
public abstract class ValueIndexListServiceBase<T> extends ElementListServiceBase<T> {

	/** Returns the index holding the elements. */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/** Returns the key under which the element is stored. */
	protected abstract String getElementKey(T element);

	/** {@inheritDoc} */
	@Override
	protected T getElement(String name) throws StorageException {
		return getIndex().getValue(name);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> listElementNames() throws StorageException {
		return getIndex().getAllKeys();
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(T newElement) throws StorageException {
		getIndex().setValue(getElementKey(newElement), newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(T oldElement, T newElement) throws StorageException {
		ValueIndexBase<T> index = getIndex();
		index.removeValue(getElementKey(oldElement));
		index.setValue(getElementKey(newElement), newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(T element) throws StorageException {
		getIndex().removeValue(getElementKey(element));
	}
}

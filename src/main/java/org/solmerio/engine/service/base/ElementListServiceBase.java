package org.solmerio.engine.service.base;

import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Base class for services that manage a list of named elements (create, read,
 * update, delete) together with the permissions attached to them.
 *
 * @param <T>
 *            the type of the managed elements
 */
public abstract class ElementListServiceBase<T> extends ApiBase {

	/**
	 * Returns the element with the given name.
	 * 
	 * @throws NotFoundException
	 *             if there is no such element.
	 */
	protected T getElementWithExistsCheck(String name) throws StorageException {
		T element = getElement(name);
		if (element == null) {
			throw new NotFoundException("No element with name " + name + " found.");
		}
		return element;
	}

	/** Creates the element and the permissions attached to it. */
	protected void createElementAndPermissions(T newElement) throws StorageException {
		createElement(newElement);
		createPermissions(newElement);
	}

	/** Deletes the element and the permissions attached to it. */
	protected void deleteElementAndPermissions(T element) throws StorageException {
		deleteElement(element);
		deletePermissions(element);
	}

	/** Returns the element with the given name or <code>null</code>. */
	protected abstract T getElement(String name) throws StorageException;

	/** Returns the names of all elements. */
	protected abstract List<String> listElementNames() throws StorageException;

	/** Stores a new element. */
	protected abstract void createElement(T newElement) throws StorageException;

	/** Replaces the old element with the new one. */
	protected abstract void updateElement(T oldElement, T newElement) throws StorageException;

	/** Deletes the element. */
	protected abstract void deleteElement(T element) throws StorageException;

	/** Creates the permissions for a new element. */
	protected abstract void createPermissions(T newElement) throws StorageException;

	/** Deletes the permissions of a deleted element. */
	protected abstract void deletePermissions(T deletedElement) throws StorageException;
}

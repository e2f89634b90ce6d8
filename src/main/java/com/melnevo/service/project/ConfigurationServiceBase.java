package com.melnevo.service.project;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;

/**
 * Base class for the services that manage named configurations (analysis profiles, metric threshold
 * configurations) in a global value index. Elements are validated before they are stored.
 *
 * @param <T>
 *            the type of the managed configurations
 */
public abstract class ConfigurationServiceBase<T> extends ValueIndexListServiceBase<T> {

	/**
	 * Validates the given element before it is stored.
	 *
	 * @throws BadRequestException
	 *             if the element is not valid.
	 */
	protected abstract void validateElement(T element) throws StorageException;

	/** {@inheritDoc} */
	@Override
	protected void createElement(T newElement) throws StorageException {
		if (getIndex().getValue(getElementKey(newElement)) != null) {
			throw new BadRequestException("An element with name " + getElementKey(newElement) + " already exists.");
		}
		validateElement(newElement);
		super.createElement(newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(T oldElement, T newElement) throws StorageException {
		if (oldElement == null) {
			throw new NotFoundException("No element with name " + getElementKey(newElement) + " found.");
		}
		validateElement(newElement);
		super.updateElement(oldElement, newElement);
	}
}

/*
 * Serves elements that live in an index: lookups by name go to the subclass's getElementFromIndex,
 * and permission creation and deletion do nothing.
 */
package com.melnevo.service.project;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;

/**
 * Base class for Services related to External Findings.
 *
 * @param <T> the type of the managed elements
 */
public abstract class ExternalFindingsSchemaServiceBase<T> extends ElementListServiceBase<T> {

	@Override
	protected void createPermissions(T newElement) {
	}

	@Override
	protected void deletePermissions(T deletedElement) {
	}

	@Override
	protected T getElement(String elementName) throws StorageException {
		return getElementFromIndex(elementName);
	}

	@Override
	protected List<String> listElementNames() {
		// No names are listed here; subclasses still supply getAllElementsFromIndex and getName.
		return Collections.emptyList();
	}

	protected abstract T getElementFromIndex(String elementName) throws StorageException;

	protected abstract List<T> getAllElementsFromIndex() throws StorageException;

	protected abstract String getName(T element);

}

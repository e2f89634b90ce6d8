package com.melnevo.service.autocomplete;

import java.util.Collection;

import org.solmerio.engine.persistence.store.StorageException;

/** A service that finds entities matching a search token, e.g. for autocompletion in the web UI. */
public interface IAutocompletionService<T> {

	/**
	 * Returns at most maxMatches entities matching the given token, which is a regular expression if regex is set and
	 * a case-insensitive substring otherwise.
	 */
	Collection<T> findWithAutocompletion(String token, boolean regex, int maxMatches) throws StorageException;
}

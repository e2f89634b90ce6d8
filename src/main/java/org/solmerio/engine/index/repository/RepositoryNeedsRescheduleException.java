package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Thrown by a repository connection (or while creating it) if the repository can not be read now, but the job
 * should simply be run again later, without marking the connector as down or resetting the commit tree.
 */
public class RepositoryNeedsRescheduleException extends RepositoryException {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryNeedsRescheduleException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryNeedsRescheduleException(String message, Throwable cause) {
		super(message, cause);
	}
}

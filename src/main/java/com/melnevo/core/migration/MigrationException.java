package com.melnevo.core.migration;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown if stored or uploaded data cannot be migrated to the current version.
 */
public class MigrationException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}

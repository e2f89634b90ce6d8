/*
 * Checked exception for storage-layer failures; each constructor passes its message, cause or both
 * straight to the SolmeRioException superclass.
 */
package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/** Exception thrown by the storage layer. */
public class StorageException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor. */
	public StorageException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}

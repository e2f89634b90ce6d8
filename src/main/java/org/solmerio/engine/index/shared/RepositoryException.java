package org.solmerio.engine.index.shared;

/** Thrown if a repository (version control system, file system, external accounts) cannot be accessed. */
public class RepositoryException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}
}

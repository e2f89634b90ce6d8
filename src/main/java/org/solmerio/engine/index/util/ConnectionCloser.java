/*
 * Wraps one repository connection as a shutdown hook, so that running the hook closes that
 * connection and logs, rather than rethrows, any repository error.
 */
package org.solmerio.engine.index.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/** Helper class for shut-down of repository connections. */
public class ConnectionCloser implements IShutdownHook {

	/** The connection. */
	private final IRepositoryConnection connection;

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public ConnectionCloser(IRepositoryConnection connection) {
		// Stored without a null check, so a null connection fails only when performShutdown runs.
		this.connection = connection;
	}

	/** {@inheritDoc} */
	@Override
	public void performShutdown() {
		try {
			this.connection.close();
		} catch (RepositoryException e) {
			// Only RepositoryException is caught here; any other exception from close still
			// propagates out of the hook.
			LOGGER.error("Error while closing repository connection: " + e.getMessage(), e);
		}
	}

}

package org.solmerio.engine.core.core;

/**
 * An action that is performed when a resource, e.g. a connection, is shut down.
 */
public interface IShutdownHook {

	/** Performs the shutdown. */
	void performShutdown();
}

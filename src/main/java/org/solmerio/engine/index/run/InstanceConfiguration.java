package org.solmerio.engine.index.run;

/**
 * The configuration of this instance that is handed to the workers, the triggers they run and the
 * validation of options. It is created from the server configuration.
 */
public class InstanceConfiguration {

	/** Constructor. */
	public InstanceConfiguration() {
		// the instance settings read by the index layer are held by the server configuration
	}
}

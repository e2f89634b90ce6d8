package org.solmerio.engine.index.configuration;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;

/**
 * Registry of the global index classes known to this instance. Each bundle registers the global
 * indices it finds on start; registering a class twice has no effect. This is a singleton.
 */
public class GlobalSchemaRegistry {

	/** Singleton instance. */
	private static GlobalSchemaRegistry instance;

	/** The registered global index classes, in registration order. */
	private final Set<Class<? extends IGlobalIndex>> globalIndices = new LinkedHashSet<>();

	/** Constructor. */
	private GlobalSchemaRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static synchronized GlobalSchemaRegistry getInstance() {
		if (instance == null) {
			instance = new GlobalSchemaRegistry();
		}
		return instance;
	}

	/** Registers the given global index classes. */
	public synchronized void registerGlobalIndices(Collection<Class<? extends IGlobalIndex>> indexClasses) {
		globalIndices.addAll(indexClasses);
	}

	/** Returns the registered global index classes. */
	public synchronized Set<Class<? extends IGlobalIndex>> getGlobalIndices() {
		return new LinkedHashSet<>(globalIndices);
	}
}

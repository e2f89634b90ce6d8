package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all debug dumpers.
 * <p>
 * These should simply query the index layer for all data they need and dump it
 * into a writer.
 */
@IndexSubclasses
public abstract class DebugDumperBase {

	/** Human-readable name of the dumped data. */
	private final String name;

	/**
	 * Indicates if this class's data is project-specific. Dumping project-specific
	 * data is only performed when the project id is not null.
	 */
	private final boolean projectSpecific;

	/** Constructor. */
	protected DebugDumperBase(String name, boolean projectSpecific) {
		this.name = name;
		this.projectSpecific = projectSpecific;
	}

	/**
	 * Returns the name of the dumped data that will be used in the dump file name
	 * to indicate its contents.
	 */
	public String getName() {
		// The name becomes part of the dump file name "<millis>-<event>-<name>.txt", so it must be
		// usable in a file name.
		return name;
	}

	/** Indicates if this class's data is project-specific. */
	public boolean isProjectSpecific() {
		// Project-specific dumpers are skipped by the registry when no project id is given.
		return projectSpecific;
	}

	/** Dumps the debug data for the given project into the given {@link PrintWriter}. */
	public abstract void dump(IndexLayer data, InternalProjectId projectId, PrintWriter writer) throws StorageException, IOException;

}

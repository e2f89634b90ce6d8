package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Function to be implemented for dumping debug information to a writer. */
@FunctionalInterface
public interface IDebugDumperFunction {

	/**
	 * Performs the actual debug dump.
	 */
	void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer)
			throws StorageException, IOException;
}

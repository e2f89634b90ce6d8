package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Something that can add information to the debug dump. */
public interface IDebugDumper extends IDebugDumperFunction {

	/** The name of the debug dump as written to the file. */
	String getName();

	/**
	 * Whether the dumper is project specific. In this case, the {@link #dump(IndexLayer, InternalProjectId, PrintWriter)} method will not
	 * be called when no project id is supplied.
	 */
	boolean isProjectSpecific();

	/** Convenience method to create a dumper using a lambda. */
	static IDebugDumper create(String name, boolean projectSpecific, IDebugDumperFunction function) {
		// Each call returns a new instance that holds the given name and flag unchanged.
		return new IDebugDumper() {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer)
					throws StorageException, IOException {
				// Delegates as is, so exceptions from the function pass through.
				function.dump(indexLayer, projectId, writer);
			}

			@Override
			public boolean isProjectSpecific() {
				return projectSpecific;
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}
}

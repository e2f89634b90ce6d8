package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Index that maps elements to dependencies. */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class DependencyListIndex extends DependencyIndexBase {

	/** The name used by this index for its dependency index. See {@link Index}. */
	public static final String DEPENDENCY_INDEX_NAME = "dependencies";

	/** The name used by this index for its inverse dependency index. See {@link Index}. */
	public static final String INVERSE_DEPENDENCY_INDEX_NAME = "inverse-dependencies";

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the paths (uniform path strings) stored for the given path.
	 *
	 * @param uniformPath The {@link UniformPath} for which to get the stored
	 *                    paths.
	 */
	public List<String> getDependingUniformPaths(UniformPath uniformPath) throws StorageException {
		// The index is keyed by the path's string form, the same uniform path strings that the
		// synchronizer stores as keys and values.
		return super.getValue(uniformPath.toString());
	}
}

package org.solmerio.engine.index.dependencies.javascript;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The path mappings of the TypeScript configuration files (path of a
 * configuration file to its "paths" entries), used to resolve module imports.
 */
@Index(name = TsConfigPathsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TsConfigPathsIndex extends SerializationBasedValueIndex<ArrayList<String>> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "tsconfig-paths";

	/** Constructor. */
	public TsConfigPathsIndex(IStore store) {
		super(store);
	}
}

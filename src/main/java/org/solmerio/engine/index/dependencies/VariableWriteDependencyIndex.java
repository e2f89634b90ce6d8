package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The files that write each (global) variable, kept by the
 * {@link IVariableWriteDependencyStrategy}s so that readers of a variable can
 * depend on its writers.
 */
@Index(name = VariableWriteDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class VariableWriteDependencyIndex extends SerializationBasedValueIndex<ArrayList<String>>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "variable-write-dependencies";

	/** Constructor. */
	public VariableWriteDependencyIndex(IStore store) {
		super(store);
	}
}

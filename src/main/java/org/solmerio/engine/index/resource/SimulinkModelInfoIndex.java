package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the uniform paths of the Simulink elements (e.g. library blocks) that a block ID (e.g. the source block of
 * a reference) denotes.
 */
@Index(name = SimulinkModelInfoIndex.INDEX_NAME, options = { EStorageOption.BRANCHED }, valueClasses = ArrayList.class)
public class SimulinkModelInfoIndex extends SerializationBasedValueIndex<ArrayList<String>> implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "simulink-model-info";

	/** Constructor. */
	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the uniform paths of the elements with the block ID; empty if there is none. */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		ArrayList<String> uniformPaths = getValue(blockId);
		if (uniformPaths == null) {
			return new ArrayList<>();
		}
		return uniformPaths;
	}
}

package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the clone fragments of Simulink subsystems, by raw key (see {@link SimulinkCloneFragment#buildRawKey}). */
@Index(name = SimulinkCloneFragmentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ArrayList.class)
public class SimulinkCloneFragmentIndex extends SerializationBasedValueIndex<ArrayList<SimulinkCloneFragment>>
		implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "simulink-clone-fragments";

	/** Constructor. */
	public SimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Returns the fragments for the keys, index for index; an empty list for keys without fragments. */
	public List<List<SimulinkCloneFragment>> getFragmentsForRawKeys(List<String> rawKeys) throws StorageException {
		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (ArrayList<SimulinkCloneFragment> fragments : getValues(rawKeys)) {
			if (fragments == null) {
				result.add(new ArrayList<>());
			} else {
				result.add(fragments);
			}
		}
		return result;
	}
}

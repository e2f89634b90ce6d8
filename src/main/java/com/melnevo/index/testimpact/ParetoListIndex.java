package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Holds the stored pareto lists of a project by their name. */
@Index(name = ParetoListIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class ParetoListIndex extends SerializationBasedValueIndex<ParetoListDescriptor> implements IProjectIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "pareto-lists";

	/** Constructor. */
	public ParetoListIndex(IStore store) {
		super(store);
	}
}

package com.melnevo.index.usage;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores how often each method was used in production, keyed by the method's id (which starts with the uniform path
 * of its file).
 */
@Index(name = "method-usage-counts", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class MethodUsageCountIndex extends SerializationBasedValueIndex<Long> implements IProjectIndex {

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}
}

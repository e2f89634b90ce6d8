package org.solmerio.engine.index.tests;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index mapping the ids of spec items to the uniform paths of the tests that reference them.
 */
@Index(name = SpecItemTestReferenceIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class SpecItemTestReferenceIndex extends SerializationBasedValueIndex<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-test-references";

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public SpecItemTestReferenceIndex(IStore store) {
		super(store);
	}
}

package com.melnevo.index.issue_reference;

import java.util.ArrayList;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores per specification item (by internal ID) the code and test references that point to it. */
@Index(name = SpecItemCodeReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class SpecItemCodeReferenceIndex extends SerializationBasedValueIndex<ArrayList<SpecItemCodeReference>>
		implements IProjectIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "spec-item-code-references";

	/** Constructor. */
	public SpecItemCodeReferenceIndex(IStore store) {
		super(store);
	}
}

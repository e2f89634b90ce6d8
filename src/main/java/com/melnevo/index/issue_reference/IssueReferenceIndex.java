package com.melnevo.index.issue_reference;

import java.util.ArrayList;

import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores per uniform path the references to issues and specification items found in the element's text. */
@Index(name = IssueReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class IssueReferenceIndex extends SerializationBasedValueIndex<ArrayList<IssueReference>>
		implements IProjectIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "issue-references";

	/** Constructor. */
	public IssueReferenceIndex(IStore store) {
		super(store);
	}
}

package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Holds the current state of the specification items imported from the requirements management tools. */
@Index(name = SpecItemIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class SpecItemIndex extends IssueIndexBase<SpecItem> {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "spec-items";

	/** Constructor. */
	public SpecItemIndex(IStore store) {
		super(store);
	}
}

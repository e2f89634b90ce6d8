package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The elements whose clone information changed in a commit, with the commit's
 * timestamp; consolidated into the {@link CloneInformationChangeIndex}.
 */
@Index(name = CloneInformationPreChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CloneInformationPreChangeIndex extends LongIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "clone-information-pre-change";

	/** Constructor. */
	public CloneInformationPreChangeIndex(IStore store) {
		super(store);
	}
}

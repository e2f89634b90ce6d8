package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The timestamp of the last change of the clone information of each element. */
@Index(name = CloneInformationChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CloneInformationChangeIndex extends LongIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "clone-information-change";

	/** Constructor. */
	public CloneInformationChangeIndex(IStore store) {
		super(store);
	}
}

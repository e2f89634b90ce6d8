package org.solmerio.engine.index.findings;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the findings that analyses derive from other findings (e.g. by grouping them), kept apart from the
 * {@link FindingsIndex}; same layout as that index.
 */
@Index(name = DerivedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = ArrayList.class)
public class DerivedFindingsIndex extends FindingsIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "derived-findings";

	/** Constructor. */
	public DerivedFindingsIndex(IStore store) {
		super(store);
	}
}

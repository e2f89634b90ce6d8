package com.melnevo.index.audit.analysis.redundantliterals;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * The string literals of a project: for each literal (with its quotes) the number of its occurrences by the uniform
 * path of the file. Those that occur more than once are the redundant ones.
 */
@Index(name = RedundantLiteralIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = CounterSet.class)
public class RedundantLiteralIndex extends SerializationBasedValueIndex<CounterSet<String>> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "redundantliterals";

	/** Constructor. */
	public RedundantLiteralIndex(IStore store) {
		super(store);
	}
}

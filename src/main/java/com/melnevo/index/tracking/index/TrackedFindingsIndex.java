package com.melnevo.index.tracking.index;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Historized index of the tracked (alive) findings of each file, by uniform path. */
@Index(name = TrackedFindingsIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = ArrayList.class)
public class TrackedFindingsIndex extends SerializationBasedValueIndex<ArrayList<TrackedFinding>>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "tracked-findings";

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		super(store);
	}
}

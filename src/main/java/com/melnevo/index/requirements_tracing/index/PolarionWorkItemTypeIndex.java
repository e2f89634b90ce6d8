package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Caches the work item types fetched from Polarion, by Polarion project ID. */
@Index(name = PolarionWorkItemTypeIndex.INDEX_NAME)
public class PolarionWorkItemTypeIndex extends SerializationBasedValueIndex<ArrayList<PolarionWorkItemType>> implements IGlobalIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "polarion-work-item-types";

	/** Constructor. */
	public PolarionWorkItemTypeIndex(IStore store) {
		super(store);
	}
}

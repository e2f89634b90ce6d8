package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Caches the link roles fetched from Polarion, by Polarion project ID. */
@Index(name = PolarionWorkItemLinkRoleIndex.INDEX_NAME)
public class PolarionWorkItemLinkRoleIndex extends SerializationBasedValueIndex<ArrayList<PolarionWorkItemLinkRole>> implements IGlobalIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "polarion-work-item-link-roles";

	/** Constructor. */
	public PolarionWorkItemLinkRoleIndex(IStore store) {
		super(store);
	}
}

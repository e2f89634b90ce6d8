package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Caches the custom fields fetched from Polarion, by Polarion project ID. */
@Index(name = PolarionCustomFieldIndex.INDEX_NAME)
public class PolarionCustomFieldIndex extends SerializationBasedValueIndex<ArrayList<ExternalToolIssueCustomField>> implements IGlobalIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "polarion-custom-fields";

	/** Constructor. */
	public PolarionCustomFieldIndex(IStore store) {
		super(store);
	}
}

package com.melnevo.index.reviews;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Holds the review status of the elements of a project by uniform path, per branch and commit. */
@Index(name = ElementReviewStatusIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ElementReviewStatusIndex extends ChangeTrackingValueIndexBase<ElementReviewStatus>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "element-review-status";

	/** Constructor. */
	public ElementReviewStatusIndex(IStore store) {
		super(store);
	}

	/** Returns the review status of the element or <code>null</code>. */
	public ElementReviewStatus getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}
}

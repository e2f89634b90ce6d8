package com.melnevo.index.tracking.index;

import java.util.Collection;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Historized index of all tracked findings (alive and removed) by finding ID. */
@Index(name = TrackedFindingsByIdIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = TrackedFinding.class)
public class TrackedFindingsByIdIndex extends SerializationBasedValueIndex<TrackedFinding> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "tracked-findings-by-id";

	/** Constructor. */
	public TrackedFindingsByIdIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the death commit and location of the given findings (in place) to those this index holds at its history
	 * state; findings the index does not know stay unchanged.
	 */
	public void updateDeathCommits(Collection<? extends TrackedFinding> findings) throws StorageException {
		for (TrackedFinding finding : findings) {
			TrackedFinding current = getValue(finding.getId());
			if (current != null) {
				finding.setDeathCommit(current.getDeathCommit());
				finding.setLocation(current.getLocation());
			}
		}
	}
}

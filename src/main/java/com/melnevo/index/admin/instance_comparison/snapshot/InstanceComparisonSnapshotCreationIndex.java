/*
 * Declares the global index that persists instance comparison snapshot creations. Each
 * InstanceComparisonSnapshotCreation is serialized as a value under its snapshot ID, which the
 * creation trigger uses both to read a snapshot and to write it back.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the instance comparison snapshots, keyed by snapshot ID. */
@Index(name = InstanceComparisonSnapshotCreationIndex.INDEX_NAME, valueClasses = InstanceComparisonSnapshotCreation.class)
public class InstanceComparisonSnapshotCreationIndex
		extends SerializationBasedValueIndex<InstanceComparisonSnapshotCreation> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "instance-comparison-snapshots";

	/** Constructor. */
	public InstanceComparisonSnapshotCreationIndex(IStore store) {
		// The store is passed to the base class; the @Index annotation supplies the index name and
		// the value class.
		super(store);
	}
}

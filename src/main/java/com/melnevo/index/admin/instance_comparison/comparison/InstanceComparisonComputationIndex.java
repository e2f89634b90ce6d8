/*
 * Stores each instance comparison under its comparison ID in the global index
 * "instance-comparison-computations". The computation trigger reads an entry when its job starts
 * and writes it back once the status or results change.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the instance comparisons, keyed by comparison ID. */
@Index(name = InstanceComparisonComputationIndex.INDEX_NAME, valueClasses = InstanceComparisonComputation.class)
public class InstanceComparisonComputationIndex extends SerializationBasedValueIndex<InstanceComparisonComputation>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "instance-comparison-computations";

	/** Constructor. */
	public InstanceComparisonComputationIndex(IStore store) {
		// The base index does all reading and writing of values in the given store.
		super(store);
	}
}

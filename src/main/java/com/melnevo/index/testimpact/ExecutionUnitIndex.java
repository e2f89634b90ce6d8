package com.melnevo.index.testimpact;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A project index of {@link ExecutionUnit}s keyed by partition and uniform path. */
@Index(name = ExecutionUnitIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED
})
public class ExecutionUnitIndex extends PartitionedIndexBase<ExecutionUnit> implements IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "execution-unit";

	// The store is passed straight to the partitioned base class, which holds all entries of this
	// index.
	public ExecutionUnitIndex(IStore store) {
		super(store);
	}

	// Looks up the single value stored under this partition and uniform path.
	public ExecutionUnit getExecutionUnit(String partition, UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath.toString());
	}

	/** Returns execution units for the given partitions and paths */
	public List<ExecutionUnit> getExecutionUnits(Collection<PartitionAndPath> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/**
	 * Sets the execution units grouped by partition.
	 */
	public void setExecutionUnits(Map<String, Map<String, ExecutionUnit>> executionUnitsByPartition)
			throws StorageException {
		// Outer map key is the partition and inner map key is the path string, so writes are
		// grouped partition by partition.
		setValues(executionUnitsByPartition);
	}

	/** Sets the execution units indexed by their partition and path. */
	public void setExecutionUnits(PairList<PartitionAndPath, ExecutionUnit> uniformPathsAndValues)
			throws StorageException {
		setValues(uniformPathsAndValues);
	}

	/** Removes the given execution units */
	public void removeExecutionUnits(Collection<PartitionAndPath> deletedExecutionUnits) throws StorageException {
		// Each entry is removed by its partition and path.
		removeValues(deletedExecutionUnits);
	}
}

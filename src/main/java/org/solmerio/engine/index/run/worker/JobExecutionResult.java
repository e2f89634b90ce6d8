package org.solmerio.engine.index.run.worker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The result of executing a job: how it ended, the commit it produced, the deltas it wrote (store
 * name to delta ID), the virtual stores it wrote (store name to ID) and, for a requested
 * reschedule, the earliest time to run again.
 */
public class JobExecutionResult {

	/** How a job ended. */
	public enum EJobResult {

		/** Completed without errors. */
		COMPLETED_SUCCESSFULLY,

		/** Completed and deleted its project. */
		COMPLETED_WITH_PROJECT_DELETION,

		/** Completed, but the trigger reported an error. */
		COMPLETED_WITH_ERROR,

		/** Failed with an error the job could not handle. */
		COMPLETED_WITH_UNRECOVERABLE_ERROR,

		/** Asked to be run again later. */
		RESCHEDULE_REQUESTED,

		/** Asked for a rollback to its output commit. */
		ROLLBACK_REQUESTED
	}

	/** How the job ended. */
	private final EJobResult result;

	/** The output commit, may be null. */
	private final CommitDescriptor outputCommit;

	/** Store names with the IDs of the deltas written for them. */
	private final PairList<String, Long> outputDeltas;

	/** Names of written virtual stores to their IDs. */
	private final Map<String, Long> virtualStores;

	/** Earliest time to reschedule, or 0 if none. */
	private final long rescheduleAfterTimestamp;

	/** Constructor. Null deltas and virtual stores are taken as empty. */
	public JobExecutionResult(EJobResult result, CommitDescriptor outputCommit, PairList<String, Long> outputDeltas,
			Map<String, Long> virtualStores, long rescheduleAfterTimestamp) {
		this.result = result;
		this.outputCommit = outputCommit;
		this.outputDeltas = outputDeltas == null ? new PairList<>() : outputDeltas;
		this.virtualStores = virtualStores == null ? Collections.emptyMap() : new HashMap<>(virtualStores);
		this.rescheduleAfterTimestamp = rescheduleAfterTimestamp;
	}

	/** Constructor for a result with output commit but no deltas. */
	public JobExecutionResult(EJobResult result, CommitDescriptor outputCommit) {
		this(result, outputCommit, null, null, 0);
	}

	/** Constructor for a result without output. */
	public JobExecutionResult(EJobResult result) {
		this(result, null);
	}

	/** @see #result */
	public EJobResult getResult() {
		return result;
	}

	/** @see #outputCommit */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/** @see #outputDeltas */
	public PairList<String, Long> getOutputDeltas() {
		return outputDeltas;
	}

	/** Returns the ID of the virtual store written for the given store name, if any. */
	public Optional<Long> getVirtualStoreId(String storeName) {
		return Optional.ofNullable(virtualStores.get(storeName));
	}

	/** @see #rescheduleAfterTimestamp */
	public long getRescheduleAfterTimestamp() {
		return rescheduleAfterTimestamp;
	}

	/** Returns whether the job deleted its project. */
	public boolean isDeleted() {
		return result == EJobResult.COMPLETED_WITH_PROJECT_DELETION;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return result + " (commit " + outputCommit + ", deltas " + outputDeltas + ")";
	}
}

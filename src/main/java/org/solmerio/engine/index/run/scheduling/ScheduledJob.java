package org.solmerio.engine.index.run.scheduling;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Tracks information on scheduled analysis jobs. We only expose internal project ids here as this class is used by
 * the scheduler.
 */
public class ScheduledJob implements Serializable {

	/** The serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The id assigned to this scheduled job. Equality of scheduled jobs is based on this id.
	 */
	private final long id;

	/** The job to run. */
	private final JobDescriptor job;

	/**
	 * Pairs of store names and input delta ids this needs to analyze. A store may appear multiple times here, if
	 * multiple deltas from the same store should be included.
	 */
	private final PairList<String, Long> inputDeltas = new PairList<>();

	/**
	 * Pairs of store names and virtual store ids that have been created for this job.
	 */
	private final PairList<String, Long> virtualStores = new PairList<>();

	/**
	 * Set of store names to require deltas from in order to schedule this job.
	 */
	private final Set<String> requiredDeltas;

	/** Tracks if this job should only be scheduled after a specific point in time. */
	private final long earliestScheduleTimestamp;

	/** Constructs a new scheduled job. */
	public ScheduledJob(long id, JobDescriptor job) {
		// A null set of required deltas becomes an empty set.
		this(id, job, null);
	}

	/**
	 * Constructs a new scheduled job.
	 * 
	 * @param requiredDeltas
	 *            The stores to require deltas from in order to schedule this job. May be null in which case an empty
	 *            set will be used.
	 */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas) {
		this(id, job, requiredDeltas, null, null, 0);
	}

	/**
	 * Constructs a new scheduled job.
	 * 
	 * @param requiredDeltas
	 *            The stores to require deltas from in order to schedule this job. May be null in which case an empty
	 *            set will be used.
	 * @param inputDeltas
	 *            A list of store names and delta ids to include. May be null in which case an empty list will be used.
	 * @param virtualStores
	 *            A list of store names and virtual store ids. May be null in which case an empty list will be used.
	 * @param earliestScheduleTimestamp
	 *            0 for no timestamp, the earliest timestamp when this job can be scheduled otherwise.
	 */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas,
			PairList<String, Long> inputDeltas,
			PairList<String, Long> virtualStores,
			long earliestScheduleTimestamp) {
		// The job is the only mandatory argument. Null collections are replaced by empty ones and
		// 0 means no earliest schedule time.
		Preconditions.checkNotNull(job, "Scheduled job must have a job.");

		this.id = id;
		this.job = job;

		if (inputDeltas != null) {
			// Entries are copied into this job's own list, so later changes to the caller's list
			// do not affect this job.
			this.inputDeltas.addAll(inputDeltas);
		}
		if (virtualStores != null) {
			this.virtualStores.addAll(virtualStores);
		}
		if (requiredDeltas == null) {
			this.requiredDeltas = new HashSet<>();
		} else {
			// Copied, so later changes to the caller's collection do not affect this job.
			this.requiredDeltas = new HashSet<>(requiredDeltas);
		}
		this.earliestScheduleTimestamp = earliestScheduleTimestamp;
	}

	/** Returns a copy of the provided scheduled job with an updated reschedule timestamp. */
	public static ScheduledJob copyWithRescheduleTimestamp(ScheduledJob job, long earliestScheduleTimestamp) {
		// Keeps the id, so the copy is equal to the original and has the same hash code.
		return new ScheduledJob(job.id, job.job, job.requiredDeltas, job.inputDeltas,
				job.virtualStores, earliestScheduleTimestamp);
	}

	/** Returns the underlying job descriptor. */
	public JobDescriptor getJob() {
		return job;
	}

	/** Returns the scheduling commit. */
	public CommitDescriptor getSchedulingCommit() {
		return job.getSchedulingCommit();
	}

	/**
	 * Returns the set of stores to require deltas from in order to schedule this job.
	 */
	public UnmodifiableSet<String> getRequiredDeltas() {
		// An unmodifiable view over the internal set.
		return CollectionUtils.asUnmodifiable(requiredDeltas);
	}

	/** Returns the internal project id of the underlying job. */
	public InternalProjectId getProjectId() {
		return job.getInternalProjectId();
	}

	/** Returns the trigger name of the underlying job. */
	public String getTriggerName() {
		return job.getTriggerName();
	}

	/**
	 * Returns a, potentially empty, list of all delta ids used from the given store.
	 */
	public List<Long> getInputDeltaIdsForStore(String storeName) {
		// A store may appear in several pairs, so this can return more than one id.
		return inputDeltas.extractSecondElementsFilteredByFirst(storeName::equals);
	}

	/**
	 * Returns a, potentially empty, list of all virtual store ids used for the given store.
	 */
	public List<Long> getVirtualStoreIdsForStore(String storeName) {
		return virtualStores.extractSecondElementsFilteredByFirst(storeName::equals);
	}

	/**
	 * Returns a, potentially empty, list of store names belonging to the delta ids in {@link #getInputDeltaIds()}.
	 */
	public List<String> getInputDeltaStoreNames() {
		// Store names may repeat. They belong to the pairs whose delta ids getInputDeltaIds
		// returns.
		return inputDeltas.extractFirstList();
	}

	/**
	 * Returns the list of input delta ids this needs to analyze.
	 */
	public Collection<Long> getInputDeltaIds() {
		return inputDeltas.getSecondList();
	}

	/**
	 * Returns the, potentially empty, list of virtual store ids created for this job.
	 */
	public Collection<Long> getAllVirtualStoreIds() {
		return virtualStores.getSecondList();
	}

	/**
	 * Returns a copy of the pairs list of all store names and their input delta ids.
	 */
	public PairList<String, Long> getInputDeltas() {
		return new PairList<>(inputDeltas);
	}

	/**
	 * Returns a copy of the, potentially empty, pairs list of all store names and their virtual store ids.
	 */
	public PairList<String, Long> getVirtualStores() {
		return new PairList<>(virtualStores);
	}

	/**
	 * Returns a value greater than zero if this should be scheduled only once a specific timestamp is reached. A value
	 * of zero indicates that there is no timestamp.
	 */
	public long getEarliestScheduleTimestamp() {
		return earliestScheduleTimestamp;
	}

	@Override
	public String toString() {
		return id + ":" + job;
	}

	@Override
	public boolean equals(Object other) {
		// Equality depends only on the id. Two jobs with different descriptors but the same id are
		// equal, and hashCode follows the same rule.
		return other instanceof ScheduledJob && ((ScheduledJob) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	/**
	 * Creates a new scheduled job by extending {@code this} with an additional entries to {@link #inputDeltas} and
	 * {@link #virtualStores}.
	 * 
	 * @param newJobId
	 *            the unique job id
	 * @param store
	 *            the worker store name where the delta was received from
	 * @param deltaId
	 *            the worker-store-specific id of the received delta
	 * @param virtualStoreId
	 *            the worker-store-specific id of the materialized virtual store, may be {@code null} indicating the
	 *            virtual store was not materialized
	 */
	public ScheduledJob extendInputDeltaAndVirtualStore(long newJobId, String store, long deltaId,
			@Nullable Long virtualStoreId) {
		// Uses a new id, so the result is not equal to this job, and this job is left unchanged.
		// Required deltas are carried over, but the earliest schedule timestamp falls back to 0.
		ScheduledJob extendedJob = new ScheduledJob(newJobId, job, requiredDeltas);
		extendedJob.inputDeltas.addAll(inputDeltas);
		extendedJob.inputDeltas.add(store, deltaId);
		extendedJob.virtualStores.addAll(virtualStores);
		// Without a virtual store id only the delta is recorded, so inputDeltas and virtualStores
		// can differ in length.
		if (virtualStoreId != null) {
			extendedJob.virtualStores.add(store, virtualStoreId);
		}
		return extendedJob;
	}

}

package org.solmerio.engine.index.run.worker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndexBase;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.date.DurationUtils;

/** Worker index that stores worker snapshots. */
@Index(name = WorkerIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {WorkerClusterStatus.class})
public class WorkerIndex extends DurableCollectionIndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "worker";

	/**
	 * Maximum age for a single node cluster status entry to not be removed.
	 */
	public static final Duration SINGLE_NODE_MAX_AGE_MILLIS = DurationUtils.ONE_HOUR;

	/**
	 * Maximum age for a cluster status entry to not be removed if there are several nodes.
	 */
	public static final Duration ONE_OF_MANY_NODES_MAX_AGE = DurationUtils.ONE_MINUTE;

	/** Constructor. */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/** Returns access to the {@link WorkerClusterStatus} entries. */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		// The access object holds no state and works on the outer store, so a new one per call is
		// equivalent.
		return new WorkerClusterStatusAccess();
	}

	/** Insert and list access to {@link WorkerClusterStatus}. */
	public class WorkerClusterStatusAccess {

		/** Prefix for keys where {@link WorkerClusterStatus}es are stored. */
		private static final String PREFIX = "status:";

		/** Persists the given worker status. */
		public void persistClusterStatus(WorkerClusterStatus clusterStatus) throws StorageException {
			// This overwrites the previous snapshot of the same process. Transient fields are not
			// written, only ids, task data, loads, queue size and timestamps.
			store.putWithString(PREFIX + clusterStatus.getProcessId(), StorageUtils.serialize(clusterStatus));
		}

		/** Returns a list of all {@link WorkerClusterStatus} for all processes. */
		public List<WorkerClusterStatus> listAll() throws StorageException {
			ResultListCallback<WorkerClusterStatus> callback = new ResultListCallback<>();
			// The prefix scan returns only status entries, not the filter stored under
			// "scheduler.filter".
			store.scan(PREFIX, callback);
			List<WorkerClusterStatus> statuses = callback.getResultOrThrowException();

			Duration maxAge;
			// A lone process keeps its entry for an hour; with several, one minute. With two
			// processes, an entry refreshed 90 seconds ago is dropped, while a lone one would
			// stay. An empty result takes the one-minute branch with no effect.
			if (statuses.size() == 1) {
				maxAge = SINGLE_NODE_MAX_AGE_MILLIS;
			} else {
				maxAge = ONE_OF_MANY_NODES_MAX_AGE;
			}

			List<String> keysToDelete = new ArrayList<>();

			// ArrayList.add always returns true, so an entry is removed exactly when its age
			// exceeds maxAge.
			statuses.removeIf(
					status -> DurationUtils.elapsed(maxAge, status.getLastRefreshed()) &&
							  keysToDelete.add(PREFIX + status.getProcessId()));

			for (String key : keysToDelete) {
				store.removeWithString(key);
			}

			return statuses;
		}
	}

	/**
	 * Returns access to the project filter to steer and limit the scheduling process and therefore kinds of
	 * projects that are checked after an update from the respective SCMs.
	 */
	public SchedulingFilterAccess getSchedulingFilterAccess() {
		return new SchedulingFilterAccess();
	}



	/** Access to the project filter used by the live analysis scheduler to filter the projects that will be updated **/
	public class SchedulingFilterAccess {

		/** Key used in the durable index to store the project filter. */
		private static final String KEY = "scheduler.filter";

		/** Return the filter to narrow down the projects that are checked after an update from its SCM. */
		public ProjectSchedulingFilter get() throws StorageException {
			byte[] value = store.getWithString(KEY);
			// If no filter was ever stored, a default filter is returned instead of null.
			if (value == null) {
				return new ProjectSchedulingFilter();
			} else {
				return StorageUtils.deserialize(value);
			}
		}

		/** Set the filter to narrow down the projects that are checked after an update from their respective SCM. */
		public void set(ProjectSchedulingFilter filter) throws StorageException {
			store.putWithString(KEY, StorageUtils.serialize(filter));
		}

	}

	/** Returns an id generator for job and delta ids, which can safely be used in multi-process clusters. */
	public DurableIdGenerator createJobAndDeltaIdGenerator() {
		// Job ids and delta ids share one named sequence, so they never collide with each other.
		return createDistributedDurableIdGenerator("jobs-and-deltas");
	}

}

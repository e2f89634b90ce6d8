package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/** Performance data of one execution of a trigger (or scheduler phase). */
public class PerformanceDetailEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analysis state of the project during the execution. */
	private final EAnalysisState state;

	/** The trigger (or phase) name. */
	private final String trigger;

	/** The project. */
	private final PublicProjectId projectId;

	/** The worker. */
	private final String worker;

	/** The scheduling commit, may be null. */
	private final CommitDescriptor commit;

	/** Start time. */
	private final long startTime;

	/** Duration in milliseconds. */
	private final long durationMillis;

	/** Time other workers spent on parallel tasks of the job, in milliseconds. */
	private final long additionalExecutionTimeMillis;

	/** Memory used by the executing thread, in bytes. */
	private final long maxMemoryBytes;

	/** Number of storage calls. */
	private final long storageCalls;

	/** Time spent in storage calls, in milliseconds. */
	private final long storageTimeMillis;

	/** Time of the profiled sections by name, in milliseconds. */
	private final Map<String, Long> sectionTimeMillis = new LinkedHashMap<>();

	/** Storage statistics by store and operation, may be null. */
	private Map<String, Map<EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore;

	/** Constructor. */
	public PerformanceDetailEntry(EAnalysisState state, String trigger, PublicProjectId projectId, String worker,
			CommitDescriptor commit, long startTime, long durationMillis, long additionalExecutionTimeMillis,
			long maxMemoryBytes, long storageCalls, long storageTimeMillis) {
		this.state = state;
		this.trigger = trigger;
		this.projectId = projectId;
		this.worker = worker;
		this.commit = commit;
		this.startTime = startTime;
		this.durationMillis = durationMillis;
		this.additionalExecutionTimeMillis = additionalExecutionTimeMillis;
		this.maxMemoryBytes = maxMemoryBytes;
		this.storageCalls = storageCalls;
		this.storageTimeMillis = storageTimeMillis;
	}

	/** @see #state */
	public EAnalysisState getState() {
		return state;
	}

	/** @see #trigger */
	public String getTrigger() {
		return trigger;
	}

	/** @see #projectId */
	public PublicProjectId getProjectId() {
		return projectId;
	}

	/** @see #worker */
	public String getWorker() {
		return worker;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #startTime */
	public long getStartTime() {
		return startTime;
	}

	/** @see #durationMillis */
	public long getDurationMillis() {
		return durationMillis;
	}

	/** @see #additionalExecutionTimeMillis */
	public long getAdditionalExecutionTimeMillis() {
		return additionalExecutionTimeMillis;
	}

	/** @see #maxMemoryBytes */
	public long getMaxMemoryBytes() {
		return maxMemoryBytes;
	}

	/** @see #storageCalls */
	public long getStorageCalls() {
		return storageCalls;
	}

	/** @see #storageTimeMillis */
	public long getStorageTimeMillis() {
		return storageTimeMillis;
	}

	/** @see #sectionTimeMillis */
	public Map<String, Long> getSectionTimeMillis() {
		return sectionTimeMillis;
	}

	/** Adds time to the given section. */
	public void addSectionTime(String section, long millis) {
		sectionTimeMillis.merge(section, millis, Long::sum);
	}

	/** @see #storeOperationStatisticsByStore */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getStoreOperationStatisticsByStore() {
		return storeOperationStatisticsByStore;
	}

	/** @see #storeOperationStatisticsByStore */
	public void setStoreOperationStatisticsByStore(
			Map<String, Map<EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore) {
		this.storeOperationStatisticsByStore = storeOperationStatisticsByStore;
	}
}

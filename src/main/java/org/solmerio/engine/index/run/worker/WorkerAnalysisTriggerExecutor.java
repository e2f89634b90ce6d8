package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.VirtualStoreIndex;
import org.solmerio.engine.index.core.step.IParallelTaskExecutor;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.PropertyUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An executor for analysis triggers of a {@link ScheduledJob}, which reads its
 * input deltas and virtual stores from the respective indexes.
 */
class WorkerAnalysisTriggerExecutor extends AnalysisTriggerExecutorBase {

	/** Associated scheduled job */
	private final ScheduledJob scheduledJob;

	/** Temporary scoped directory for this job run. */
	private final File tempDir;

	/** Index to load deltas */
	private final DeltaIndex deltaIndex;

	/** Index to read and write virtual stores */
	private final VirtualStoreIndex virtualStoreIndex;

	/** Collects the name of virtual stores written during this run */
	private final Map<String, Long> writtenVirtualStoreNameToId = new HashMap<>();

	/** ID generator for virtual stores */
	private final DurableIdGenerator idGenerator;

	/** Constructor */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public WorkerAnalysisTriggerExecutor(ScheduledJob scheduledJob, String triggerDescriptor, File tempDir,
			DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex, DurableIdGenerator idGenerator,
			ProjectStorageSystem projectStorageSystem, IParallelTaskExecutor parallelTaskExecutor,
			ILockProvider lockProvider) throws IOException, StorageException {
		// The descriptor is parsed line by line into properties; the cast through the raw ListMap
		// is unchecked and only changes the value type to Object.
		super(scheduledJob.getJob().getTriggerName(),
				scheduledJob.getJob().getInternalProjectId(),
				(ListMap<String, Object>) (ListMap) PropertyUtils
						.parseProperties(StringUtils.splitLinesAsList(triggerDescriptor)),
				parallelTaskExecutor, lockProvider);
		this.scheduledJob = scheduledJob;
		this.tempDir = tempDir;
		this.deltaIndex = deltaIndex;
		this.virtualStoreIndex = virtualStoreIndex;
		this.idGenerator = idGenerator;
		// Runs after the fields are assigned, as the last steps of construction.
		setCommit(resolveExecutionCommit(scheduledJob.getSchedulingCommit(), projectStorageSystem));
		addExpectedDeltas(scheduledJob.getRequiredDeltas());
	}

	/** Find the full commit descriptor for execution if possible */
	private static CommitDescriptor resolveExecutionCommit(CommitDescriptor commit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Without a scheduling commit there is nothing to resolve.
		if (commit == null) {
			return null;
		}
		// Prefers the full descriptor stored in the index and falls back to the given commit if it
		// is not found there.
		ParentedCommitDescriptor verifiedCommit = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null).getCommit(commit);
		if (verifiedCommit != null) {
			return verifiedCommit;
		}
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	protected KeyDelta getDeltaForIndex(String indexName) throws StorageException {
		List<Long> deltaIds = scheduledJob.getInputDeltaIdsForStore(indexName);
		// Jobs with no input deltas for this index get an empty delta without an index lookup.
		if (deltaIds.isEmpty()) {
			return KeyDelta.EMPTY;
		}

		List<KeyDelta> storedDeltas = deltaIndex.getDeltasForIds(deltaIds);
		// Entries line up with deltaIds; a null entry means the delta is missing, which fails hard
		// with the job and current time for diagnosis.
		for (int i = 0; i < storedDeltas.size(); i++) {
			if (storedDeltas.get(i) == null) {
				throw new AssertionError("The delta for index " + "\"" + indexName + "\" with ID " + deltaIds.get(i)
						+ " was not found in the store when preparing job " + scheduledJob.getTriggerName() + "@"
						+ scheduledJob.getSchedulingCommit() + " (current time " + System.currentTimeMillis() + ")");
			}
		}

		// A single delta is returned unchanged; the two named indexes aggregate their deltas,
		// while all others combine them.
		if (storedDeltas.size() == 1) {
			return storedDeltas.get(0);
		} else if (indexName.equals("test-executions") || indexName.equals("execution-unit")) {
			return KeyDelta.aggregateDeltas(storedDeltas);
		} else {
			return KeyDelta.combineDeltas(storedDeltas);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected IStore openVirtualStore(String storeName, boolean readOnly) throws StorageException {
		if (readOnly) {
			// we can either load a single or multiple virtual stores
			List<Long> storeIds = scheduledJob.getVirtualStoreIdsForStore(storeName);
			if (storeIds.isEmpty()) {
				// With no stores to read, an empty read-only in-memory store is returned.
				return new ReadOnlyStore(new InMemoryStore());
			}
			return virtualStoreIndex.openVirtualStoreForReading(storeIds);
		}

		// To store a virtual store, we store the id with respect to the store name.
		// Thus, if a virtual store gets overwritten, we don't just accumulate all the
		// intermediate ones.
		Long writeId = writtenVirtualStoreNameToId.get(storeName);
		if (writeId == null) {
			writeId = idGenerator.getNextId();
			writtenVirtualStoreNameToId.put(storeName, writeId);
		}

		return virtualStoreIndex.openVirtualStoreForWriting(writeId);
	}

	/** @return Mapping from names of virtual store written during the run to the associated id */
	public Map<String, Long> getWrittenVirtualStoreNameToId() {
		// Returns the live map, which changes as further stores are opened for writing.
		return writtenVirtualStoreNameToId;
	}

	/** Provide access to temporary directory for execution */
	@Override
	protected File getTempDir() {
		return tempDir;
	}

	@Override
	protected InternalProjectId getProjectId() {
		return scheduledJob.getProjectId();
	}
}

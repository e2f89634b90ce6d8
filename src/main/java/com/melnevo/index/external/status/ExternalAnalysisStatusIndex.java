package com.melnevo.index.external.status;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the processing status of each external upload commit of a project. */
@Index(name = ExternalAnalysisStatusIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = ExternalAnalysisStatusInfo.class)
public class ExternalAnalysisStatusIndex extends SerializationBasedValueIndex<ExternalAnalysisStatusInfo>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-analysis-status";

	/** Constructor. */
	public ExternalAnalysisStatusIndex(IStore store) {
		super(store);
	}

	/** Returns the status of the commit or <code>null</code>. */
	public @Nullable ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
		return getValue(commit.toServiceCallFormat());
	}

	/** Stores the status under its commit. */
	public void updateStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		setValue(status.getCommit().toServiceCallFormat(), status);
	}

	/** Removes the status of the commit. */
	public void removeStatus(CommitDescriptor commit) throws StorageException {
		removeValue(commit.toServiceCallFormat());
	}

	/** Returns the upload commits of the partition with their short status, oldest first. */
	public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
			throws StorageException {
		List<ExternalAnalysisStatusInfo> statuses = new ArrayList<>(getAllEntries().getSecondList());
		statuses.sort(Comparator.comparing(ExternalAnalysisStatusInfo::getCommit));
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();
		for (ExternalAnalysisStatusInfo status : statuses) {
			if (status.getPartitions().contains(partition)) {
				result.add(status.getCommit(), status.toShortStatus());
			}
		}
		return result;
	}

	/** Returns all partitions with their upload counts, sorted by name. */
	public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
		Map<String, int[]> counts = new TreeMap<>();
		Map<String, Long> lastUploads = new TreeMap<>();
		for (ExternalAnalysisStatusInfo status : getAllEntries().getSecondList()) {
			for (String partition : status.getPartitions()) {
				counts.computeIfAbsent(partition, name -> new int[1])[0]++;
				lastUploads.merge(partition, status.getUploadTimestamp(), Math::max);
			}
		}
		List<ExternalAnalysisPartitionInfo> result = new ArrayList<>();
		counts.forEach((partition, count) -> result
				.add(new ExternalAnalysisPartitionInfo(partition, count[0], lastUploads.get(partition))));
		return result;
	}
}

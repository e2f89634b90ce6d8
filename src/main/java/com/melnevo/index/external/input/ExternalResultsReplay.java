package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.resource.metrics.HiddenMetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Lets an upload, or the deletion of a partition, at a commit older than the newest commits of the stores the
 * uploads write reach the later commits and the head of the branch: the newer commits of these stores are rolled
 * back, the write runs at the commit, and the newer commits are replayed on top of it. A newer upload is integrated
 * again from its stored results; any other commit (e.g. of the code analysis) writes its changed entries again, so
 * where it changed an entry that the write changed as well, its own value is kept.
 */
public class ExternalResultsReplay {

	/** The branched stores the integration of an upload writes: store name and index class. */
	private static final PairList<String, Class<? extends IStorageIndex>> UPLOAD_STORES = new PairList<>();

	static {
		UPLOAD_STORES.add(ExternalAnalysisResultIndex.INDEX_NAME, ExternalAnalysisResultIndex.class);
		UPLOAD_STORES.add(TrackedFindingsIndex.INDEX_NAME, TrackedFindingsIndex.class);
		UPLOAD_STORES.add(TrackedFindingsByIdIndex.INDEX_NAME, TrackedFindingsByIdIndex.class);
		UPLOAD_STORES.add(ExternalResultsPartitionLastUpdateIndex.INDEX_NAME,
				ExternalResultsPartitionLastUpdateIndex.class);
		UPLOAD_STORES.add(LineCoverageIndex.INDEX_NAME, LineCoverageIndex.class);
		UPLOAD_STORES.add(MethodLastTestedIndex.INDEX_NAME, MethodLastTestedIndex.class);
		UPLOAD_STORES.add(MetricsIndex.INDEX_NAME, MetricsIndex.class);
		UPLOAD_STORES.add("metrics-dir", MetricDirectoryIndex.class);
		UPLOAD_STORES.add(HiddenMetricDirectoryIndex.INDEX_NAME, HiddenMetricDirectoryIndex.class);
	}

	/** A write into the upload stores at a commit. */
	@FunctionalInterface
	public interface IWrite {

		/** Performs the write. */
		void run() throws StorageException;
	}

	/** The changes of a commit against its parent: the entries written and the keys removed. */
	private record Changes(PairList<byte[], byte[]> written, List<byte[]> removed) {
	}

	/**
	 * Performs the write at the commit, with the newer commits of the upload stores on its branch rolled back before
	 * and replayed after it.
	 */
	public static void writeAndReplayNewerCommits(IndexLayer indexLayer, InternalProjectId projectId,
			CommitDescriptor commit, IWrite write) throws StorageException {
		ProjectStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectId);
		Map<BranchCommitInfoBasedBranchingLayerBase, Map<Long, Changes>> changesByLayer = new HashMap<>();
		BranchCommitInfoBasedBranchingLayerBase resultsLayer = null;
		for (int i = 0; i < UPLOAD_STORES.size(); i++) {
			if (storageSystem.getSchema().getEntry(UPLOAD_STORES.getFirst(i)) == null) {
				continue;
			}
			BranchCommitInfoBasedBranchingLayerBase layer = (BranchCommitInfoBasedBranchingLayerBase) storageSystem
					.openBranchingLayer(UPLOAD_STORES.getFirst(i), UPLOAD_STORES.getSecond(i));
			if (UPLOAD_STORES.getSecond(i) == ExternalAnalysisResultIndex.class) {
				resultsLayer = layer;
			}
			List<byte[]> commitKeys = ExternalUploadServiceBase.collectCommitKeysNewerThanCommit(layer,
					commit.cloneWithDecrementedTimestamp());
			List<Changes> changes = new ArrayList<>();
			for (byte[] commitKey : commitKeys) {
				changes.add(readChanges(layer, commitKey));
			}
			// the commit itself is written, not replayed
			ExternalUploadServiceBase.updateRollbackedEntriesForReplay(commit, commitKeys, changes);
			if (!commitKeys.isEmpty()) {
				Map<Long, Changes> changesByTimestamp = new HashMap<>();
				for (int j = 0; j < commitKeys.size(); j++) {
					changesByTimestamp.put(BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKeys.get(j))
							.getSecond(), changes.get(j));
				}
				changesByLayer.put(layer, changesByTimestamp);
			}
		}
		if (changesByLayer.isEmpty()) {
			write.run();
			return;
		}

		TreeSet<Long> timestamps = new TreeSet<>();
		changesByLayer.values().forEach(changes -> timestamps.addAll(changes.keySet()));
		// the newer uploads: the commits of the results store that hold their own commit info
		Map<Long, ExternalAnalysisCommitInfo> uploads = new HashMap<>();
		Map<Long, List<ExternalAnalysisImportInfos>> uploadResults = new HashMap<>();
		if (resultsLayer != null && changesByLayer.containsKey(resultsLayer)) {
			for (long timestamp : changesByLayer.get(resultsLayer).keySet()) {
				ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(
						resultsLayer.openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), timestamp)));
				ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
				if (commitInfo != null && commitInfo.getCommit().getTimestamp() == timestamp) {
					uploads.put(timestamp, commitInfo);
					uploadResults.put(timestamp, resultIndex.getResultsOfPartition(commitInfo.getPartition()));
				}
			}
		}

		for (BranchCommitInfoBasedBranchingLayerBase layer : changesByLayer.keySet()) {
			layer.performRollback(Map.of(commit.getBranchName(), commit.getTimestamp()));
		}
		write.run();
		for (long timestamp : timestamps) {
			ExternalAnalysisCommitInfo upload = uploads.get(timestamp);
			if (upload != null) {
				// its reports are archived already
				IntegrateImportedAnalysisResultsTrigger.integrate(indexLayer, projectId, upload.getCommit(),
						upload.getPartition(), upload.getMessage(), null, uploadResults.get(timestamp));
				continue;
			}
			for (Map.Entry<BranchCommitInfoBasedBranchingLayerBase, Map<Long, Changes>> entry : changesByLayer
					.entrySet()) {
				Changes changes = entry.getValue().get(timestamp);
				if (changes != null) {
					IStore store = entry.getKey().openStore(
							HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), timestamp));
					store.put(changes.written());
					store.remove(changes.removed());
				}
			}
		}
	}

	/** Reads the entries the commit of the key wrote and removed against its parent. */
	private static Changes readChanges(BranchCommitInfoBasedBranchingLayerBase layer, byte[] commitKey)
			throws StorageException {
		byte[] commitName = BranchCommitInfoBasedBranchingLayerBase.extractCommitNameFromCommitKey(commitKey);
		Map<StorageKey, byte[]> entries = readEntries(layer, commitName);
		byte[] parentName = layer.readCommit(commitName).getParentCommitName();
		Map<StorageKey, byte[]> parentEntries = new HashMap<>();
		if (parentName != null) {
			parentEntries = readEntries(layer, parentName);
		}
		PairList<byte[], byte[]> written = new PairList<>();
		for (Map.Entry<StorageKey, byte[]> entry : entries.entrySet()) {
			if (!Arrays.equals(entry.getValue(), parentEntries.get(entry.getKey()))) {
				written.add(entry.getKey().getKey(), entry.getValue());
			}
		}
		List<byte[]> removed = new ArrayList<>();
		for (StorageKey key : parentEntries.keySet()) {
			if (!entries.containsKey(key)) {
				removed.add(key.getKey());
			}
		}
		return new Changes(written, removed);
	}

	/** Reads all entries of the store at the commit of the given name. */
	private static Map<StorageKey, byte[]> readEntries(BranchCommitInfoBasedBranchingLayerBase layer,
			byte[] commitName) throws StorageException {
		Pair<String, Long> commit = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName);
		Map<StorageKey, byte[]> entries = new HashMap<>();
		layer.openStore(HistoryAccessOption.readTimestamp(commit.getFirst(), commit.getSecond())).scan(new byte[0],
				(key, value) -> entries.put(new StorageKey(key), value));
		return entries;
	}
}

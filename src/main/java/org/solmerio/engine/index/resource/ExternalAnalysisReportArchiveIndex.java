package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.statistics.StatisticsCollectingCallback;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index is used to store external analysis reports.
 * For every commit there is an info-entry which is an ordered list of meta data about the associated reports.
 * Furthermore, each report is stored under a key consisting of the commit and the 
 * report index - a strictly monotonically increasing number starting from 0.
 * Thus, the order of the reports is well defined.
 *
 * The info entry is written after the reports it refers to, so reports are only
 * reachable via an info entry once they have been stored.
 *
 * There is also a cap on memory size of this index.
 * If the memory size exceeds some threshold, the oldest reports need to be deleted.
 *
 */
@Index(name = ExternalAnalysisReportArchiveIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED,
		EStorageOption.NO_ROLLBACK
}, valueClasses = String.class)
public class ExternalAnalysisReportArchiveIndex extends IndexBase implements IProjectIndex {

	// This limit is handed to the three-dot truncation and is 100 plus the length of "...", so 103
	// characters.
	private static final int MAX_PREVIEW_LENGTH = 100 + "...".length();

	public static final String INDEX_NAME = "external-analysis-report-archive";

	/** Prefix for report archive info entries. */
	private static final byte[] INFO_KEY_PREFIX = {2};

	/** Prefix for report archive entries. */
	private static final byte[] REPORT_KEY_PREFIX = {3};

	/**
	 * @param store
	 *            Store to use for this index.
	 */
	public ExternalAnalysisReportArchiveIndex(IStore store) {
		super(store);
	}

	/** Returns the infos of all reports that are associated with the commit. */
	public List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos(CommitDescriptor commit)
			throws StorageException {
		// Returns null when the commit has no info entry. storeReports checks for that case.
		return StorageUtils.deserialize(store.get(makeInfoKey(commit)));
	}

	/**
	 * Returns a report from the store.
	 */
	public String getReport(CommitDescriptor commitDescriptor, int reportIndex) throws StorageException {
		return StorageUtils.deserialize(store.get(makeReportKey(commitDescriptor, reportIndex)));
	}

	/** Converts an info entry to a store key */
	private static byte[] makeInfoKey(CommitDescriptor commit) {
		return ByteArrayUtils.concat(new byte[][] {
				INFO_KEY_PREFIX,
				commit.toBranchTimestampKeyWithSeparator(),
		});
	}

	/**
	 * Converts a commit and index to a store key for the corresponding report
	 * archive entry. Note, excluding the info entry, these keys are ordered
	 * lexicographically by time and the reports are order by index for each commit.
	 */
	private static byte[] makeReportKey(CommitDescriptor commit, int counter) throws StorageException {
		// The distinct prefix keeps report keys out of the INFO_KEY_PREFIX listing in
		// reduceToSize. The counter follows the commit key and separator, so one commit's reports
		// sit under a common key prefix.
		return ByteArrayUtils.concat(new byte[][] {
				REPORT_KEY_PREFIX,
				commit.toBranchTimestampKeyWithSeparator(),
				CommitDescriptor.SEPARATOR,
				StorageUtils.serialize(counter)
		});
	}

	/** Creates the info preview data for the supplied report. */
	private static @NonNull String createPreview(String report) {
		// An empty report yields an empty preview instead of going through truncation.
		if (StringUtils.isEmpty(report)) {
			return "";
		}
		return StringUtils.truncateWithThreeDots(report, MAX_PREVIEW_LENGTH);
	}

	public long computeStoreSizeBytes() throws StorageException {
		StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
		// The empty prefix scans every key, and the lock keeps the scan from seeing a partial
		// write. The result counts key bytes plus value bytes.
		store.performWithLock(() -> store.scan(new byte[0], callback));
		return callback.getKeySize() + callback.getValueSize();
	}

	public void removeEntriesForCommits(Set<CommitDescriptor> commits) throws StorageException {
		store.performWithLock(() -> {
			// Report keys are derived by reading the info entries, so they must be collected
			// before anything is removed. Commits without an info entry add no report keys.
			List<byte[]> keysToDelete = CollectionUtils.map(commits, ExternalAnalysisReportArchiveIndex::makeInfoKey);
			List<byte[]> reportKeysToDelete = CollectionUtils
					.mapWithException(keysToDelete, this::getAssociatedReportKeys).stream().flatMap(Collection::stream)
					.toList();
			keysToDelete.addAll(reportKeysToDelete);
			store.remove(keysToDelete);
		});
	}

	public void storeReport(CommitDescriptor commit, String reportFilename, String reportContent)
			throws StorageException {
		storeReports(commit, PairList.from(reportFilename, reportContent));
	}

	public void storeReports(CommitDescriptor commit, PairList<String, String> reportFilenameAndContents)
			throws StorageException {
		store.performWithLock(() -> {
			List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = getReportArchiveInfos(commit);

			if (reportArchiveInfos == null) {
				reportArchiveInfos = new ArrayList<>();
			}

			// New reports continue numbering after the existing ones. For example, with 2 stored
			// infos, the next reports get indices 2, 3, and so on.
			int reportIndex = reportArchiveInfos.size();
			PairList<byte[], byte[]> valuesToWrite = new PairList<>();

			for (var reportFilenameAndContent : reportFilenameAndContents) {
				String filename = reportFilenameAndContent.getFirst();
				String report = reportFilenameAndContent.getSecond();
				reportArchiveInfos.add(new ExternalAnalysisReportArchiveInfo(filename, createPreview(report), reportIndex));

				byte[] reportKey = makeReportKey(commit, reportIndex++);
				valuesToWrite.add(reportKey, StorageUtils.serialize(report));

				// Sums the serialized sizes of the pending values and divides by 1024*1024 to get
				// whole MiB. Pending data is flushed only when it exceeds 512 MiB.
				int totalReportSizeInMegaBytes = valuesToWrite.stream().map(ImmutablePair::getSecond)
						.mapToInt(reportBytes -> reportBytes.length).sum() / (1024 * 1024);
				if (totalReportSizeInMegaBytes > 512) {
					// Avoid out of memory errors by writing values already when the total size of
					// all reports is above a certain threshold
					store.put(valuesToWrite);
					valuesToWrite.clear();
				}
			}
			// The info entry goes into the final put, after all of its reports, so it never points
			// to a report that was not yet written. It is copied into an ArrayList because
			// getAssociatedReportKeys deserializes it as one.
			valuesToWrite.add(makeInfoKey(commit), StorageUtils.serialize(new ArrayList<>(reportArchiveInfos)));
			store.put(valuesToWrite);
		});
	}

	/** Reduces the size of the reports archive index to the supplied max size. */
	public void reduceToSize(long maxReportArchiveIndexSizeBytes) throws StorageException {
		store.performWithLock(() -> {
			long storeSizeBytes = computeStoreSizeBytes();
			// Deletion starts only when the size reaches or exceeds the maximum.
			if (storeSizeBytes < maxReportArchiveIndexSizeBytes) {
				return;
			}

			List<byte[]> infoKeys = StorageUtils.listKeysStartingWith(INFO_KEY_PREFIX, store);
			// Info keys from all branches are sorted by commit timestamp, so the oldest commits
			// are evicted first.
			infoKeys.sort(Comparator.comparing(infoKey -> getCommitDescriptorFromInfoKey(infoKey).getTimestamp()));

			for (byte[] infoKey : infoKeys) {
				List<byte[]> keysToRemove = getAssociatedReportKeys(infoKey);
				keysToRemove.add(infoKey);
				// Values are read before removal so their lengths can be subtracted. This mirrors
				// computeStoreSizeBytes, which counts both keys and values.
				List<byte[]> values = store.get(keysToRemove);
				store.remove(keysToRemove);
				storeSizeBytes -= calculateSizeBytes(values) + calculateSizeBytes(keysToRemove);
				// Whole commits are removed one at a time. The store can therefore end up well
				// below the maximum.
				if (storeSizeBytes < maxReportArchiveIndexSizeBytes) {
					break;
				}
			}
		});
	}

	private static long calculateSizeBytes(List<byte[]> entries) {
		return entries.stream().mapToLong(key -> key.length).sum();
	}

	// Yields an empty list when no info entry exists. reduceToSize appends the info key to the
	// returned list.
	private List<byte[]> getAssociatedReportKeys(byte[] infoKey) throws StorageException {
		ArrayList<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = StorageUtils
				.deserialize(store.get(infoKey));
		CommitDescriptor commitDescriptor = getCommitDescriptorFromInfoKey(infoKey);
		return CollectionUtils.mapWithException(CollectionUtils.emptyIfNull(reportArchiveInfos),
				reportArchiveInfo -> makeReportKey(commitDescriptor,
						reportArchiveInfo.getReportIndex()));
	}

	private static @NonNull CommitDescriptor getCommitDescriptorFromInfoKey(byte[] infoKey) {
		// Strips the info prefix to recover the branch and timestamp part of the key.
		return CommitDescriptor
				.fromBranchTimestampKeyWithSeparator(ByteArrayUtils.removePrefix(INFO_KEY_PREFIX, infoKey));
	}

	public void removeAllEntries() throws StorageException {
		StorageUtils.clearStore(store);
	}

}

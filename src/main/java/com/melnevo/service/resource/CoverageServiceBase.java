package com.melnevo.service.resource;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Coverage specific (simple) logic for its index to coverage specific index. */
public abstract class CoverageServiceBase extends ApiBase {

	/** Filters paths not relevant to coverage information (e.g. HTML files). */
	protected static boolean isPathIgnoredForCoverage(UniformPath path) {
		return !path.isCodePath();
	}

	/** Returns the coverage of the given file for the given coverage partitions. */
	@SuppressWarnings("unchecked")
	protected LineCoverageInfo loadAndMergeCoverageData(UniformPath uniformPath, List<String> partitions,
			HistoryAccessOption fallbackAccessOption, boolean includeMethodAccurateCoverage) throws StorageException {
		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, fallbackAccessOption);
		// An empty partition list means all partitions known to the coverage index.
		if (partitions.isEmpty()) {
			partitions = coverageIndex.getPartitions();
		}
		List<LineCoverageInfo> coverageInfo = coverageIndex.getAllCoverageForFile(partitions, uniformPath);

		List<String> partitionsWithData = new ArrayList<>();

		// Entries of coverageInfo are read by the same index as partitions, so both lists must
		// line up entry for entry; a null entry means that partition holds no coverage for this
		// file.
		for (int i = 0; i < partitions.size(); i++) {
			if (coverageInfo.get(i) != null) {
				partitionsWithData.add(partitions.get(i));
			}
		}

		// Null, not an empty coverage object, signals that no partition has data for the file.
		if (partitionsWithData.isEmpty()) {
			return null;
		}

		// Taken over every partition with data, including method-accurate ones that the loop below
		// may skip. For example, partitions last updated at 100 and 250 give 100.
		long oldestTimestamp = getOldestTimestamp(partitionsWithData, fallbackAccessOption);
		LineCoverageInfo result = new LineCoverageInfo(oldestTimestamp, false);
		for (LineCoverageInfo partitionCoverage : coverageInfo) {
			if (partitionCoverage != null && shouldBeIncluded(partitionCoverage, includeMethodAccurateCoverage)) {
				result.addAll(partitionCoverage);
				// The result starts as not method-accurate and becomes so once any included
				// partition is.
				result.setMethodAccurate(result.isMethodAccurate() || partitionCoverage.isMethodAccurate());
			}
		}
		return result;
	}

	/**
	 * Checks whether the provided coverageInfo should be included in the overall
	 * coverage data.
	 *
	 * @param coverageInfo                  the provided coverage info for a single
	 *                                      partition and a single file.
	 * @param includeMethodAccurateCoverage whether to include coverage that was
	 *                                      collected method-accurately (and
	 *                                      therefore should be considered
	 *                                      end-to-end).
	 * @return whether the coverage info should be included in the overall coverage
	 *         data.
	 */
	private static boolean shouldBeIncluded(LineCoverageInfo coverageInfo, boolean includeMethodAccurateCoverage) {
		// Coverage that is not method-accurate is always included; method-accurate coverage only
		// when requested.
		return !coverageInfo.isMethodAccurate() || includeMethodAccurateCoverage;
	}

	/**
	 * Returns the oldest last-update timestamp of the given partitions, or
	 * {@link Long#MAX_VALUE} if none is known.
	 */
	private long getOldestTimestamp(List<String> partitions, HistoryAccessOption fallbackAccessOption)
			throws StorageException {
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, fallbackAccessOption);
		// Partitions without a recorded update are skipped; if none remain, Long.MAX_VALUE is
		// returned.
		return partitionLastUpdateIndex.getValues(partitions).stream().filter(Objects::nonNull)
				.mapToLong(CommitDescriptor::getTimestamp).min().orElse(Long.MAX_VALUE);
	}

}

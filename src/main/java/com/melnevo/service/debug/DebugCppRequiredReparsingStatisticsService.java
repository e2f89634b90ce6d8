package com.melnevo.service.debug;

import com.google.common.math.Stats;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.reparsing_dependency.ReparseRequiredIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns statistics about file re-parsing.
 */
@Path("api/projects/{project}/debug/cpp-required-reparsing-statistics")
@ServiceType(EServiceType.DEBUG)
public class DebugCppRequiredReparsingStatisticsService extends ApiBase {

	/** Returns statistics on how many files were reparsed even though their contents did not change. */
	@GET
	@Operation(summary = "Retrieve statistics on how many files were reparsed even though their contents did not change"
			, description = "", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String retrieveFilesLabeledAsCCode(
			@QueryParam("startTimestamp") @Parameter(description =
					"All data before this timestamp will be ignored. By default (if no value is given), we return data for "
							+ "14 days before the current analysis head.", required = false)
			@DefaultValue("-1") long startTimestamp,
			@QueryParam("computeAnalysisOverhead") @Parameter(description =
					"Whether this service also computes how many additional files have changes in their ASTs (i.e., for how many additional files we start " +
							"the analysis pipeline). Computing this statistic can get quite expensive.",
					required = false)
			@DefaultValue("false") boolean computeAnalysisOverhead) throws StorageException {

		long resolvedStartTimestamp = startTimestamp;
		// -1 means no start was given. The default is 14 days (1,209,600,000 ms) before the
		// default branch head as resolved for BasicTokenElementIndex. For example, a head at
		// 1,700,000,000,000 gives a start of 1,698,790,400,000.
		if (startTimestamp == -1) {
			HistoryAccessOption resolvedHistoryAccessOption = getProjectStorageSystem()
					.resolveHistoryAccessOptionCached(readDefaultBranchHead(), BasicTokenElementIndex.class,
							Optional.empty());
			resolvedStartTimestamp = resolvedHistoryAccessOption.getTimestamp() - Duration.ofDays(14).toMillis();
		}
		List<CommitStatistic> commitStatistics = getStatisticsForCommitsNewerThan(resolvedStartTimestamp,
				computeAnalysisOverhead);
		StringBuilder stringBuilder = new StringBuilder(
				"Statistics of files that were reparsed because of changes in other files\n");

		// The count printed here is the number of commits kept after the timestamp filter, not all
		// commits of the project.
		stringBuilder.append("Limited to ").append(commitStatistics.size()).append(" commits. All commits since ")
				.append(resolvedStartTimestamp).append(" (").append(Date.from(Instant.ofEpochMilli(resolvedStartTimestamp))).append(")\n");

		if (!commitStatistics.isEmpty()) {
			appendRatioStatistics(commitStatistics, stringBuilder, computeAnalysisOverhead);
			appendAbsoluteValueStatistics(commitStatistics, stringBuilder);
		}

		return stringBuilder.toString();
	}

	/** Extracts the required data for all commits newer than the given timestamp. */
	@Nonnull
	private List<CommitStatistic> getStatisticsForCommitsNewerThan(long resolvedStartTimestamp,
																   boolean computeAnalysisOverhead)
			throws StorageException {
		List<CommitStatistic> commitStatistics = new ArrayList<>();
		ReparseRequiredIndex reparseRequiredIndex = openProjectIndex(ReparseRequiredIndex.class, null);
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		for (var commit : commitDescriptorIndex.getAllCommits()) {
			// A commit is kept when its timestamp is at or after the start, so the bound is
			// inclusive.
			if (commit.getTimestamp() < resolvedStartTimestamp) {
				continue;
			}
			List<String> changedFiles = determineFilesWithBasicTokenElementChanges(commit);
			List<String> reparsingRequiredFiles = reparseRequiredIndex.getAdditionalReparsingRequiredPaths(commit);
			// Without computeAnalysisOverhead the count stays 0. The analysis percentage is then
			// neither computed nor printed.
			List<String> changedTokenElements = Collections.emptyList();
			if (computeAnalysisOverhead) {
				changedTokenElements = determineFilesWithTokenElementChanges(commit);
			}
			commitStatistics.add(
					new CommitStatistic(commit, changedFiles.size(), reparsingRequiredFiles.size(),
							changedTokenElements.size()));
		}
		return commitStatistics;
	}

	/** Computes absolute value statistics. */
	private static void appendAbsoluteValueStatistics(List<CommitStatistic> commitStatistics,
													  StringBuilder stringBuilder) {
		// Guava Stats needs at least one value, so this runs only when a commit falls in the range.
		Stats forcedFilesAbsoluteStats =
				Stats.of(CollectionUtils.map(commitStatistics, stat -> stat.numberOfFilesWithRequiredReparsing));
		stringBuilder.append("\n\nAbsolute number of unchanged files that were reparsed per commit\n");
		stringBuilder.append("max: ").append(forcedFilesAbsoluteStats.max()).append("\n");
		stringBuilder.append("mean: ").append(forcedFilesAbsoluteStats.mean()).append("\n");
		stringBuilder.append("min: ").append(forcedFilesAbsoluteStats.min()).append("\n");
	}

	/** Computes statistics on the ratio of unnecessary parsing operations. */
	private static void appendRatioStatistics(List<CommitStatistic> commitStatistics,
											  StringBuilder stringBuilder, boolean computeAnalysisOverhead) {
		// There is one percentage per commit, and the mean is taken over commits without
		// weighting. A commit with 1 file counts as much as one with 1,000.
		List<Double> parsingOverheadPercentages =
				CollectionUtils.map(commitStatistics, CommitStatistic::computeParsingOverheadPercentage);
		Stats parsingOverheadStatistics = Stats.of(parsingOverheadPercentages);
		stringBuilder.append(
				"\n\n\"(Files without text changes that are reparsed / all files that are reparsed) * 100\" evaluated by commit\n");
		stringBuilder.append("max: ").append(parsingOverheadStatistics.max()).append("\n");
		stringBuilder.append("mean: ").append(parsingOverheadStatistics.mean()).append("\n");
		stringBuilder.append("min: ").append(parsingOverheadStatistics.min()).append("\n");

		if (computeAnalysisOverhead) {
			List<Double> analysisOverheadPercentages =
					CollectionUtils.map(commitStatistics, CommitStatistic::computeAnalysisOverheadPercentage);
			Stats analysisOverheadStatistics = Stats.of(analysisOverheadPercentages);
			stringBuilder.append(
					"\n\n\"(Files without text changes that have TokenElementInfo changes / all files that " +
							"have TokenElementInfo changes) * 100\" evaluated by commit\n");
			stringBuilder.append("max: ").append(analysisOverheadStatistics.max()).append("\n");
			stringBuilder.append("mean: ").append(analysisOverheadStatistics.mean()).append("\n");
			stringBuilder.append("min: ").append(analysisOverheadStatistics.min()).append("\n");
		}
	}

	/**
	 * Computes the list of files that have (at least basic) token element changes at the given commit when
	 * considering its parent.
	 */
	private List<String> determineFilesWithBasicTokenElementChanges(ParentedCommitDescriptor commit) throws StorageException {
		// The index is read as of the commit's own branch and timestamp.
		BasicTokenElementIndex indexAtCommit = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		CommitDescriptor parent = commit.getFirstParentCommit();
		// A root commit has no parent to diff against, so every key in the index counts as
		// changed.
		if (parent == null) {
			return indexAtCommit.getAllKeys();
		}
		BasicTokenElementIndex indexAtParent = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));
		return determineAddedOrChangedPaths(indexAtCommit, indexAtParent);
	}

	/**
	 * Computes the list of files that have token element changes at the given commit when
	 * considering its parent.
	 */
	private List<String> determineFilesWithTokenElementChanges(ParentedCommitDescriptor commit) throws StorageException {
		TokenElementIndex indexAtCommit = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		CommitDescriptor parent = commit.getFirstParentCommit();
		if (parent == null) {
			return indexAtCommit.getAllKeys();
		}
		TokenElementIndex indexAtParent = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));
		return determineAddedOrChangedPaths(indexAtCommit, indexAtParent);
	}

	/**
	 * Compares the two indexes and computes the set of files that have different values for the different index
	 * entries.
	 */
	private static <T extends Serializable> List<String> determineAddedOrChangedPaths(SerializationBasedValueIndex<T> indexAtCommit,
																					  SerializationBasedValueIndex<T> indexAtParent)
			throws StorageException {
		List<String> addedOrChangedKeys = new ArrayList<>();

		PairList<String, T> currentEntries = indexAtCommit.getAllEntries();
		// Parent values are fetched only for keys present at the commit. Paths deleted in this
		// commit are never counted.
		Map<String, T> parentEntries = indexAtParent.getValuesByKeys(currentEntries.extractFirstList());

		for (Pair<String, T> entry : currentEntries) {
			if (!parentEntries.containsKey(entry.getFirst())) {
				addedOrChangedKeys.add(entry.getFirst());
				continue;
			}

			// Entries with a hidden token element detail are skipped even if their value differs.
			// They are counted only when they are new compared to the parent.
			if (entry.getSecond() instanceof BasicTokenElementInfo) {
				// Entries carrying a hidden token element detail are not compared
				if (((BasicTokenElementInfo) entry.getSecond()).getFirstDetailOfType(HiddenTokenElementDetail.class)
						.isPresent()) {
					continue;
				}
			}

			// Values are compared by their serialized bytes, not by equals().
			byte[] currentValue = StorageUtils.serialize(entry.getSecond());
			byte[] parentValue = StorageUtils.serialize(parentEntries.get(entry.getFirst()));
			if (!Arrays.equals(currentValue, parentValue)) {
				addedOrChangedKeys.add(entry.getFirst());
			}
		}
		return addedOrChangedKeys;
	}

	/** Data class to hold the commit-related statistics. */
	private static final class CommitStatistic {

		/** The commit for which the statistics were gathered. */
		private final CommitDescriptor commit;

		/** Number of files with changes in the unhidden token elements between this commit and its parent. */
		private final int numberOfFilesWithContentChange;

		/**
		 * Number of files for which reparsing was triggered by other files changing at the given commit, excluding
		 * those files that changed.
		 */
		private final int numberOfFilesWithRequiredReparsing;

		/** Number of files with changes in any of their token elements between this commit and its parent. */
		private final int numberOfFilesWithTokenElementChange;

		private CommitStatistic(CommitDescriptor commit, int numberOfFilesWithContentChange,
								int numberOfFilesWithRequiredReparsing, int numberOfFilesWithTokenElementChange) {
			this.commit = commit;
			this.numberOfFilesWithContentChange = numberOfFilesWithContentChange;
			this.numberOfFilesWithRequiredReparsing = numberOfFilesWithRequiredReparsing;
			this.numberOfFilesWithTokenElementChange = numberOfFilesWithTokenElementChange;
		}

		/** Computes how many extra files were reparsed because of changes in other files as percentage value. */
		private double computeParsingOverheadPercentage() {
			// With no content changes the result is 0, even if some files were reparsed.
			if (numberOfFilesWithContentChange == 0) {
				return 0.0;
			}

			// The leading 100.0 forces floating-point division. For example, 3 reparsed and 9
			// changed files give 100.0 * 3 / 12 = 25.0.
			return 100.0 * numberOfFilesWithRequiredReparsing /
					(numberOfFilesWithRequiredReparsing + numberOfFilesWithContentChange);
		}

		/**
		 * Computes how many extra files were analyzed because of changes in other files as percentage value.
		 */
		private double computeAnalysisOverheadPercentage() {
			if (numberOfFilesWithTokenElementChange == 0) {
				return 0.0;
			}

			// Files whose token elements changed without a content change count as extra analysis.
			// For example, 20 token element changes and 15 content changes give 5, and 100.0 * 5 /
			// 20 = 25.0.
			int numberOfAdditionalAnalyzedFiles = numberOfFilesWithTokenElementChange - numberOfFilesWithContentChange;
			return 100.0 * numberOfAdditionalAnalyzedFiles / numberOfFilesWithTokenElementChange;
		}
	}
}

package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Tree map builder for Melnevo issues.
 */
public class IssueTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {
	/** List of issues to consider */
	private final List<MelnevoIssueId> issueIds;

	/** Index to convert issue IDs to commits. */
	private final RepositoryCommitIssueMappingIndex commitMappingIndex;

	/** Index to convert commits to uniform paths. */
	private final RepositoryLogFileIndex logFileIndex;

	/** Ctor. */
	public IssueTreemapBuilder(Pattern includeFilter, Pattern excludeFilter, IMetricRetrievalStrategy retrievalStrategy,
							   HistoryAccessOption baseAccessOption, int areaMetricIndex, Object colorMetricValue,
							   Color colorInterpolationBaseColor, List<MelnevoIssueId> issueIds,
							   RepositoryCommitIssueMappingIndex commitMappingIndex,
							   RepositoryLogFileIndex logFileIndex) {
		// Issue IDs and both indexes are stored as given. calculateValues reads them on every
		// call.
		super(includeFilter, excludeFilter, retrievalStrategy, baseAccessOption, areaMetricIndex, colorMetricValue,
				colorInterpolationBaseColor);
		this.issueIds = issueIds;
		this.commitMappingIndex = commitMappingIndex;
		this.logFileIndex = logFileIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, Integer> calculateValues(String rootPath) throws StorageException {
		// Only paths below the current root get a value, and each path below it gets one.
		Set<String> uniformPaths = metricRetrievalStrategy
				.getMetricDirectoryEntries(List.of(rootPath), historyAccessOption)
				.stream()
				.map(MetricDirectoryEntry::getUniformPath).collect(Collectors.toSet());

		// Commits for all issues are fetched in one batch.
		SetMap<MelnevoIssueId, CommitDescriptor> commitsByIssue = commitMappingIndex
				.getCommitsForIssues(issueIds);

		// Log file entries for all commits are fetched in a single lookup and then grouped by
		// commit below.
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(
				commitsByIssue.getValues());

		ListMap<CommitDescriptor, RepositoryLogFileEntry> logFileEntriesByCommit = new ListMap<>();
		for (RepositoryLogFileEntry repositoryLogFileEntry : logFileEntries) {
			logFileEntriesByCommit.add(repositoryLogFileEntry.getCommit(), repositoryLogFileEntry);
		}

		SetMap<String, MelnevoIssueId> issuesByPath = new SetMap<>();

		// For each issue, we first determine the set of affected uniform paths. We then do
		// an intersection with the directory entries to collect all issue IDs that affect
		// the 'current' root path of the treemap call. Then, all these IDs are mapped to
		// the respective paths for easier lookup later on.
		for (MelnevoIssueId issueId : issueIds) {
			Set<CommitDescriptor> commits = commitsByIssue.getCollection(issueId);
			Set<String> affectedPaths = getAffectedPaths(commits, logFileEntriesByCommit);
			// Paths changed by the issue but outside the current root are dropped here.
			Set<String> relevantPaths = CollectionUtils.intersectionSet(uniformPaths, affectedPaths);
			for (String path : relevantPaths) {
				issuesByPath.add(path, issueId);
			}
		}

		// Paths touched by no issue still get an entry with value 0.
		Map<String, Integer> values = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			// The value is the number of distinct issues per path. An issue whose three commits
			// all touch one file counts once.
			values.put(uniformPath, issuesByPath.getCollectionOrEmpty(uniformPath).size());
		}

		return values;
	}

	/** Returns the paths affected by the given commits. */
	private static Set<String> getAffectedPaths(Collection<CommitDescriptor> commits,
												ListMap<CommitDescriptor, RepositoryLogFileEntry> logFileEntriesByCommit) {
		// The set removes duplicates when several commits change the same path.
		Set<String> paths = new HashSet<>();
		for (CommitDescriptor commit : commits) {
			for (RepositoryLogFileEntry logFileEntry : logFileEntriesByCommit.getCollectionOrEmpty(commit)) {
				String uniformPath = logFileEntry.getUniformPath();
				paths.add(uniformPath);
			}
		}
		return paths;
	}
}

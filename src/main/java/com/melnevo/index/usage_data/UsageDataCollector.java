package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collects the usage data of this instance: active users and committers per period, and the anonymous summary that
 * is reported to the usage service if the administrator opted in.
 */
public class UsageDataCollector {

	/** The index layer to read from. */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public UsageDataCollector(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/** Returns the number of the given last-activity timestamps that lie within the given duration before now. */
	public static int calculateActiveUsers(TemporalAmount duration, List<Long> lastActivityTimestamps) {
		long threshold = ZonedDateTime.now().minus(duration).toInstant().toEpochMilli();
		return (int) lastActivityTimestamps.stream().filter(timestamp -> timestamp >= threshold).count();
	}

	/** Returns the number of users active within the given duration, labeled with the given name. */
	public static UserActivity calculateActiveUsers(String name, TemporalAmount duration,
			List<Long> lastActivityTimestamps) {
		return new UserActivity(name, calculateActiveUsers(duration, lastActivityTimestamps));
	}

	/** Counts the distinct committers of all projects for each {@link EUserActivityPeriods}. */
	public UserCounts collectDeveloperCountInfo() throws StorageException {
		Map<String, Long> lastCommitByCommitter = collectLastCommitByCommitter(getAllProjects(),
				EUserActivityPeriods.LAST_YEAR.getDuration());
		List<Long> timestamps = new ArrayList<>(lastCommitByCommitter.values());
		return new UserCounts(calculateActiveUsers(EUserActivityPeriods.LAST_DAY.getDuration(), timestamps),
				calculateActiveUsers(EUserActivityPeriods.LAST_WEEK.getDuration(), timestamps),
				calculateActiveUsers(EUserActivityPeriods.LAST_MONTH.getDuration(), timestamps),
				calculateActiveUsers(EUserActivityPeriods.LAST_QUARTER.getDuration(), timestamps),
				calculateActiveUsers(EUserActivityPeriods.LAST_YEAR.getDuration(), timestamps));
	}

	/** Returns the committers of all projects within the last 90 days. */
	public List<CommitterDisplayName> getLastQuarterCommitterNames() throws StorageException {
		return getLastQuarterCommitterNames(Set.of());
	}

	/**
	 * Returns the committers of the given primary project IDs within the last 90 days. An empty set selects all
	 * projects.
	 */
	public List<CommitterDisplayName> getLastQuarterCommitterNames(Set<String> projectIds) throws StorageException {
		List<ProjectInfo> projects;
		if (projectIds.isEmpty()) {
			projects = getAllProjects();
		} else {
			projects = indexLayer.openGlobalIndex(ProjectIndex.class).resolveProjects(PublicProjectId.of(projectIds));
		}
		Map<String, CommitterDisplayName> committers = new LinkedHashMap<>();
		for (ProjectInfo project : projects) {
			for (RepositoryLogEntryAggregate entry : readLogEntries(project,
					EUserActivityPeriods.LAST_QUARTER.getDuration())) {
				if (isCountedCommitter(entry)) {
					committers.putIfAbsent(normalize(entry.getAuthor()),
							new CommitterDisplayName(entry.getAuthor(), entry.getEmail()));
				}
			}
		}
		List<CommitterDisplayName> result = new ArrayList<>(committers.values());
		result.sort(Comparator.comparing(CommitterDisplayName::name, String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	/** Collects the usage data allowed by the given option as JSON. */
	public String collect(UsageDataReportingOption option) throws StorageException {
		Map<String, Object> data = new LinkedHashMap<>();
		if (option.isReportUsageStatistics()) {
			data.put("version", EMelnevoVersion.CURRENT_VERSION.toString());
			data.put("projects", getAllProjects().size());
		}
		if (option.isReportCommitterStatistics()) {
			data.put("committers", collectDeveloperCountInfo());
		}
		return JsonUtils.serializeToJSON(data);
	}

	/** Returns the newest commit timestamp for each committer of the given projects within the given duration. */
	private Map<String, Long> collectLastCommitByCommitter(Collection<ProjectInfo> projects,
			TemporalAmount duration) throws StorageException {
		Map<String, Long> lastCommitByCommitter = new LinkedHashMap<>();
		for (ProjectInfo project : projects) {
			for (RepositoryLogEntryAggregate entry : readLogEntries(project, duration)) {
				if (isCountedCommitter(entry)) {
					lastCommitByCommitter.merge(normalize(entry.getAuthor()), entry.getCommit().getTimestamp(),
							Math::max);
				}
			}
		}
		return lastCommitByCommitter;
	}

	/** Reads the log entries of the given project within the given duration before now. */
	private List<RepositoryLogEntryAggregate> readLogEntries(ProjectInfo project, TemporalAmount duration)
			throws StorageException {
		long now = System.currentTimeMillis();
		long from = ZonedDateTime.now().minus(duration).toInstant().toEpochMilli();
		return indexLayer.openProjectIndex(project.getInternalId(), RepositoryLogIndex.class, null).getEntries(from,
				now);
	}

	/** Returns all projects of the instance. */
	private List<ProjectInfo> getAllProjects() throws StorageException {
		return indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos();
	}

	/** Whether the entry's author counts as a committer (not the artificial import author). */
	private static boolean isCountedCommitter(RepositoryLogEntryAggregate entry) {
		return !StringUtils.isEmpty(entry.getAuthor())
				&& !RepositoryLogIndex.INITIAL_COMMIT_AUTHOR.equals(entry.getAuthor());
	}

	/** Normalizes the author name so that different spellings in case count once. */
	private static String normalize(String author) {
		return author.trim().toLowerCase(Locale.ROOT);
	}

	/** Number of users active within a named period. */
	@ExportToTypeScript
	public record UserActivity(@JsonProperty("duration") String duration, @JsonProperty("count") int count) {

		/** Constructor. */
		@JsonCreator
		public UserActivity {
			// Canonical constructor, annotated for Jackson.
		}
	}
}

package org.solmerio.engine.service.logs;

import com.google.common.base.Preconditions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.GlobalInteractionLogIndex;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventServiceLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectInteractionLogIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.LimitedWriter;
import org.solmerio.lib.commons.string.StringUtils;
import java.util.Locale;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.service.core.HttpQuery;

/**
 * Contains utility methods for the log services.
 */
public class LogServiceUtils {
	/** Project name used for all projects. */
	public static final String ALL_PROJECTS = "All Projects";

	/** Project name for maintenance jobs. */
	public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";

	/**
	 * Returns the minimum log level of the query's "min-severity" parameter (info, warn or error, in any case);
	 * {@link ELogLevel#INFO} if it is not given.
	 */
	public static ELogLevel getMinLogLevel(HttpQuery query) {
		String severity = query.getStringParameter("min-severity");
		if (StringUtils.isEmpty(severity)) {
			return ELogLevel.INFO;
		}
		try {
			return ELogLevel.valueOf(severity.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new BadRequestException("Unknown severity: " + severity);
		}
	}

	/** Returns the query's "project" parameter; {@link #ALL_PROJECTS} if it is not given. */
	public static String getProject(HttpQuery query) {
		return query.getStringParameter("project", ALL_PROJECTS);
	}

	/** Returns true if the use of global logs is required for this project. */
	public static boolean requiresGlobalLog(IProjectId projectId) {
		// A null project id also selects the global logs, like a maintenance project does.
		return projectId == null || SchedulingConstants.isMaintenance(projectId);
	}

	/**
	 * Returns a {@link LogIndexBase} from the given index layer, for the given
	 * specific project.
	 */
	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getProjectWorkerLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		// Without a project there is no project index to open, so null fails fast here.
		Preconditions.checkNotNull(projectId, "project must not be null.");
		return indexLayer.openProjectIndex(projectId, ProjectWorkerLogIndex.class, null);
	}

	/**
	 * Returns a {@link ProjectWorkerLogIndex} for a specific project (and not a
	 * time).
	 */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
	}

	/**
	 * Returns a list of all {@link ProjectInfo} objects of existing projects
	 * from the global {@link ProjectIndex}.
	 * 
	 * @throws StorageException
	 *             If the index fails to be accessed.
	 */
	public static List<ProjectInfo> getProjects(IndexLayer indexLayer) throws StorageException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// Projects that are being deleted or reanalyzed are left out, so the "all projects" lists
		// never open their indexes.
		return projectIndex.getAllProjectInfos().stream().filter(project -> !project.isDeletingOrReanalyzing())
				.collect(Collectors.toList());
	}

	/**
	 * Returns the {@link WorkerLogIndex} as a project log index.
	 * 
	 * @throws StorageException
	 *             If the index fails to be opened.
	 */
	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getGlobalWorkerLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(WorkerLogIndex.class);
	}

	/**
	 * Returns the global {@link GlobalInteractionLogIndex}.
	 * 
	 * @throws StorageException
	 *             If the index cannot be accessed.
	 */
	public static LogIndexBase<ShortInteractionLog, DetailedWorkerLog> getGlobalInteractionLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class);
	}

	/**
	 * Returns a pair list of all worker log indexes for all projects, and the
	 * maintenance entries.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();
		// The maintenance pseudo-project always comes first and is keyed by the
		// MAINTENANCE_PROJECTS name. Real projects follow, keyed by their primary public id.
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS),
				indexLayer.openGlobalIndex(WorkerLogIndex.class));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, project.getInternalId()));
		}

		return result;
	}

	/**
	 * Returns a pair list of all interaction log indexes for all projects, and
	 * the maintenance entries.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> getAllInteractionLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> result = new PairList<>();
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS),
				indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					indexLayer.openNonHistorizedProjectIndex(ProjectInteractionLogIndex.class, project));
		}
		return result;
	}

	/**
	 * Returns a map of projects and {@link WorkerLogDigestIndexBase}es. Keys of
	 * the map are the projects.
	 * 
	 * @param projects
	 *            project ids. A maintenance project id maps to the global
	 *            digest index, all others to their project digest index.
	 */
	public static Map<PublicProjectId, WorkerLogDigestIndexBase> getDigestIndexesForProjects(IndexLayer indexLayer,
			Collection<PublicProjectId> projects) throws StorageException {
		// Ids given twice collapse into one map entry.
		Map<PublicProjectId, WorkerLogDigestIndexBase> result = new HashMap<>();
		for (PublicProjectId project : projects) {
			// Maintenance ids go to the single global digest index, so several maintenance ids
			// share one index instance.
			if (SchedulingConstants.isMaintenance(project)) {
				result.put(project, indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class));
			} else {
				ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
				result.put(project, projectStorageSystem.openProjectIndex(ProjectWorkerLogDigestIndex.class, null));
			}
		}
		return result;
	}

	/**
	 * Returns the critical event log indexes for all projects of the whole
	 * index.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static PairList<PublicProjectId, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> getAllCriticalWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();
		CriticalEventWorkerLogIndex criticalEventWorkerLogIndex = indexLayer
				.openGlobalIndex(CriticalEventWorkerLogIndex.class);
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS), criticalEventWorkerLogIndex);
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(), openProjectCriticalEventWorkerLogIndex(indexLayer, project));
		}
		return result;
	}

	/**
	 * Open a {@link ProjectCriticalEventWorkerLogIndex} for the given project.
	 */
	private static ProjectCriticalEventWorkerLogIndex openProjectCriticalEventWorkerLogIndex(IndexLayer indexLayer,
			ProjectInfo project) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, project);
	}

	/**
	 * Open the {@link ProjectCriticalEventServiceLogIndex} for the given
	 * project.
	 */
	public static ProjectCriticalEventServiceLogIndex getProjectCriticalEventLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		return indexLayer.openProjectIndex(projectId, ProjectCriticalEventServiceLogIndex.class, null);
	}

	/**
	 * Open the {@link ProjectInteractionLogIndex} for the given project.
	 */
	public static ProjectInteractionLogIndex getProjectInteractionLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		return indexLayer.openProjectIndex(projectId, ProjectInteractionLogIndex.class, null);
	}

	/**
	 * Returns the global critical log worker log index. This represents all
	 * jobs with maintenance project entries.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static CriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(CriticalEventWorkerLogIndex.class);
	}

	/**
	 * Returns the critical project log worker indexes for the given project.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(IndexLayer indexLayer,
			PublicProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, projectId);
	}

	/**
	 * Returns the global {@link CriticalEventLogIndex}.
	 * 
	 * @throws StorageException
	 *             If opening of the index fails.
	 */
	public static CriticalEventLogIndex getGlobalCriticalEventLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(CriticalEventLogIndex.class);
	}

	/**
	 * Returns a pair list of all critical event log indexes for all projects,
	 * and the maintenance project.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> result = new PairList<>();
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS), getGlobalCriticalEventLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					getProjectCriticalEventLogIndex(indexLayer, project.getPrimaryPublicId()));
		}
		return result;
	}

	/**
	 * Returns the global {@link ServiceLogIndex}.
	 * 
	 * @throws StorageException
	 *             If opening of the index fails.
	 */
	public static ServiceLogIndex getGlobalServiceLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(ServiceLogIndex.class);
	}

	/**
	 * Returns the global {@link JavaScriptErrorIndex}, which represents all
	 * JavaScript error log entries.
	 * 
	 * @throws StorageException
	 *             If opening of the index fails.
	 */
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getGlobalJavaScriptErrorLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(JavaScriptErrorIndex.class);
	}

	/**
	 * Returns the {@link ProjectJavaScriptErrorLogIndex} as a project log
	 * index.
	 */
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getProjectJavaScriptErrorLogIndex(
			IndexLayer indexLayer, PublicProjectId project) throws StorageException {
		return indexLayer.openProjectIndex(project, ProjectJavaScriptErrorLogIndex.class, null);
	}

	/**
	 * Returns a pair list of all JavaScript error log indexes for all projects,
	 * and the maintenance project.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> result = new PairList<>();
		// Here the maintenance entry is keyed by
		// SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME.
		result.add(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME,
				getGlobalJavaScriptErrorLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					getProjectJavaScriptErrorLogIndex(indexLayer, project.getPrimaryPublicId()));
		}

		return result;
	}

	/**
	 * Returns the project index of {@link ProjectServiceLogIndex} as a project
	 * log index.
	 * 
	 * @throws StorageException
	 *             If opening of the index fails.
	 */
	public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getProjectServiceLogIndex(
			IndexLayer indexLayer, IProjectId project) throws StorageException {
		return indexLayer.openProjectIndex(project, ProjectServiceLogIndex.class, null);
	}

	/**
	 * Returns a pair list of all service log indexes for all projects, and the
	 * maintenance project.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new PairList<>();
		result.add(new PublicProjectId(MAINTENANCE_PROJECTS), getGlobalServiceLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			result.add(project.getPrimaryPublicId(),
					getProjectServiceLogIndex(indexLayer, project.getPrimaryPublicId()));
		}
		return result;
	}

	/**
	 * Deletes the log entries from DB using the given filtering parameters
	 * and the given index.
	 * 
	 * @throws StorageException
	 *             In case the data cannot be accessed properly.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> void deleteLogEntries(
			LogFilteringParameters logFilteringParameters, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {
		// Deletion uses the full filtered set, so maxResults does not limit how many entries are
		// removed.
		List<SHORT_LOG_ENTRY> entriesToDelete = getShortLogsWithoutSortAndTruncate(logFilteringParameters, index);
		// With nothing matched, the index is not asked to delete anything.
		if (entriesToDelete.isEmpty()) {
			return;
		}
		index.deleteLogEntries(entriesToDelete);
	}

	/**
	 * Obtain a list of short logs without sorting and truncation.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<SHORT_LOG_ENTRY> getShortLogsWithoutSortAndTruncate(
			LogFilteringParameters logFilteringParameters, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {
		// The sort direction is taken from the original bounds, before they are swapped below. A
		// start later than the end means newest entries first.
		boolean newestEntriesFirst = shouldSortByNewestEntriesFirst(logFilteringParameters);

		long startTimestamp = logFilteringParameters.getStartTimestamp();
		long endTimeStamp = logFilteringParameters.getEndTimestamp();
		// The index always gets the smaller timestamp as its start, and the direction travels in
		// the separate flag. For example, start 2000 and end 1000 become the range 1000 to 2000
		// with newestEntriesFirst set to true.
		if (newestEntriesFirst) {
			startTimestamp = logFilteringParameters.getEndTimestamp();
			endTimeStamp = logFilteringParameters.getStartTimestamp();
		}
		Optional<Predicate<SHORT_LOG_ENTRY>> includeEntryPredicate = makeFilterPredicate(
				logFilteringParameters.getFilterRegex(), logFilteringParameters.isIncludeMatches(),
				logFilteringParameters.isSearchDetailedLogs(), index);

		List<SHORT_LOG_ENTRY> logEntries = new ArrayList<>();
		if (logFilteringParameters.isCollapseRepeatedEntries()) {
			// Collapsing repeated entries also takes the oldest timestamp in addition to the range
			// bounds.
			logEntries.addAll(index.getCollapsedEntries(startTimestamp, endTimeStamp,
					logFilteringParameters.getOldestTimestamp(), newestEntriesFirst));
		} else {
			logEntries.addAll(index.getEntries(startTimestamp, endTimeStamp, newestEntriesFirst));
		}

		// Entries come back in index order here. Sorting and truncation are left to the caller.
		logEntries = filterEntries(logEntries, includeEntryPredicate);
		return logEntries;
	}

	/**
	 * Obtain a list of short logs filtered by the given filter parameters.
	 * 
	 * @throws StorageException
	 *             If the failure to open an index occurs.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> ShortLogResponse<SHORT_LOG_ENTRY> getShortLogs(
			LogFilteringParameters logFilteringParameters, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {
		List<SHORT_LOG_ENTRY> logEntries = getShortLogsWithoutSortAndTruncate(logFilteringParameters, index);
		boolean newestEntriesFirst = shouldSortByNewestEntriesFirst(logFilteringParameters);
		// The count is the number of matches before truncation. The list holds at most maxResults
		// entries, so the count can be larger than the list.
		return new ShortLogResponse<>(logEntries.size(),
				sortAndTruncateResult(logEntries, logFilteringParameters.getMaxResults(), newestEntriesFirst));
	}

	/**
	 * Returns a predicate to apply a filter based on the parameters.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> Optional<Predicate<SHORT_LOG_ENTRY>> makeFilterPredicate(
			String filterRegex, boolean includeMatches, boolean searchDetailedLogs,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) {
		// A null or empty expression means no predicate, so every entry is kept.
		if (StringUtils.isEmpty(filterRegex)) {
			return Optional.empty();
		}

		// Matching ignores case. A malformed expression makes Pattern.compile throw
		// PatternSyntaxException here, before any entries are read.
		Pattern filterPattern = Pattern.compile(filterRegex, Pattern.CASE_INSENSITIVE);

		// An entry counts as a hit if its short log matches, or if detailed search is on and its
		// detailed log matches. Comparing that with includeMatches turns the filter into an
		// exclusion when includeMatches is false. The detailed log is read only when the short log
		// does not match, so one index read may happen per entry.
		return Optional.of(logEntry -> (logEntry.matches(filterPattern) || (searchDetailedLogs &&
				detailedLogMatches(logEntry.getTimestamp(), filterPattern, index))) == includeMatches);
	}

	/** Checks whether the detailed log referenced by the timestamp matches the pattern. */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> boolean detailedLogMatches(
			long timestamp, Pattern filterPattern, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) {
		try {
			DETAILED_LOG_ENTRY detailedLog = index.getDetailedLog(timestamp);
			// A timestamp with no detailed log counts as not matching instead of failing the whole
			// filter.
			if (detailedLog == null) {
				return false;
			}
			return detailedLog.matches(filterPattern);
		} catch (StorageException e) {
			// An unreadable detailed log is treated as not matching.
			return false;
		}

	}

	/**
	 * Checks if the log analyze call for the {@link ShortWorkerLog} must work on newest or oldest entries first
	 * 
	 * @return true if filtering needed to be performed on newest entries first, false otherwise.
	 */
	public static boolean shouldSortByNewestEntriesFirst(LogFilteringParameters logFilteringParameters) {
		// Equal timestamps give false, so a single-instant range is read oldest first.
		return logFilteringParameters.getStartTimestamp() > logFilteringParameters.getEndTimestamp();
	}

	/**
	 * Filters the logs using the given filtering predicate for the short log
	 * entries
	 * 
	 * @param filterPredicate
	 *            predicate for the short log entries. If it is not present,
	 *            the logs are returned unfiltered.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase> List<SHORT_LOG_ENTRY> filterEntries(
			List<SHORT_LOG_ENTRY> logs, Optional<Predicate<SHORT_LOG_ENTRY>> filterPredicate) {
		// Without a predicate, the same list instance is returned, not a copy.
		return filterPredicate.map(predicate -> CollectionUtils.filter(logs, predicate)).orElse(logs);
	}

	/**
	 * Sorts the given list of logs based on the given parameters in
	 * {@link LogFilteringParameters} and truncates the list if the size of the
	 * list was larger than the max results desired for a page.
	 * 
	 * @param maxResults
	 *            the maximum number of results; values of zero or less mean
	 *            unlimited.
	 * @param sortNewestToTop
	 *            if true we should list the newest entries first, otherwise
	 *            oldest logs will be first.
	 * @return the cloned list of the results with the new orders and size.
	 */
	public static <T extends TimestampedObjectBase> List<T> sortAndTruncateResult(List<T> logEntries, int maxResults,
																				  boolean sortNewestToTop) {
		// The list passed in is sorted in place, so the caller's list is reordered too. Ordering
		// uses the natural order of the entries, reversed for newest first.
		if (sortNewestToTop) {
			Collections.sort(logEntries, Collections.reverseOrder());
		} else {
			Collections.sort(logEntries);
		}

		// A maxResults of zero or less keeps all entries. For example, 250 entries with maxResults
		// 100 leave the first 100 after sorting.
		if (maxResults > 0 && logEntries.size() > maxResults) {
			logEntries = logEntries.subList(0, maxResults);
		}

		// A copy is returned because subList is only a view backed by the caller's list.
		return new ArrayList<>(logEntries);
	}

	/** Calls getDetailedLog on the given index and handles the case, that the detailed log is not found. */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, long timestamp)
			throws StorageException {
		// A missing detailed log becomes a BadRequestException, which is answered with HTTP status
		// 400 rather than returning null to the caller.
		return Optional.ofNullable(index.getDetailedLog(timestamp))
				.orElseThrow(() -> new BadRequestException(
						"Tried to load a detailed log that does not exist for timestamp " + timestamp));
	}

	/** Obtains per project frequencies */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<ProjectLogLevelFrequencies> obtainFrequencies(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = index
				.getAllProjectsAndIndexes();
		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> pair : allProjectsAndIndexes) {
			PublicProjectId project = pair.getFirst();
			// The per-level counts are passed on as the index returns them, and the project is
			// labelled by the id's string form.
			int[] frequencies = pair.getSecond().getLogLevelFrequencies();
			result.add(new ProjectLogLevelFrequencies(project.toString(), frequencies));
		}

		return result;
	}

	/**
	 * Returns the index for the given project. This assumes that
	 * {@link SchedulingConstants#MAINTENANCE_PROJECT_PUBLIC_NAME} is a
	 * reserved identifier, not used for actual projects.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> determineIndexForProject(
			PublicProjectId project, IndexLayer indexLayer,
			FunctionWithException<IndexLayer, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> globalIndexProvider,
			BiFunctionWithException<IndexLayer, PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> projectIndexProvider)
			throws StorageException {
		// A null project fails here with a NullPointerException instead of reaching either
		// provider.
		Preconditions.checkNotNull(project);
		// The maintenance check comes first, so a project using the reserved name would never
		// reach its own index.
		if (SchedulingConstants.isMaintenance(project)) {
			return globalIndexProvider.apply(indexLayer);
		}
		return projectIndexProvider.apply(indexLayer, project);
	}

	/**
	 * Creates a download stream response
	 * 
	 * @param maxChars
	 *            the maximum number of characters to be included in the
	 *            download file.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> Response createLogDownload(
			String filename, LogFilteringParameters logFilteringParameters, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {

		StreamingOutput streamingOutput = getStreamingLogOutputFromIndex(logFilteringParameters, maxChars, index);

		// ".txt" is always appended, so the filename should be given without an extension.
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.TEXT_PLAIN_TYPE, filename + ".txt");
	}

	/**
	 * Returns streaming output of all log entries from the index that match the
	 * given filtering parameters
	 * 
	 * @param maxChars
	 *            the maximum number of characters to be included in the
	 *            download file.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromIndex(
			LogFilteringParameters logFilteringParameters, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		// Short logs are read, sorted and truncated to maxResults right away. Detailed logs are
		// read only later, when the response body is written.
		List<SHORT_LOG_ENTRY> shortEventLogs = LogServiceUtils
				.getShortLogs(logFilteringParameters, index).getLogEntries();
		return getStreamingLogOutputFromLogEntries(shortEventLogs, index, logFilteringParameters, maxChars);
	}

	/**
	 * Returns streaming output of the concatenated log entries of the given
	 * short logs and detailed logs from the given index.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromLogEntries(
			List<SHORT_LOG_ENTRY> shortEventLogs, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			LogFilteringParameters logFilteringParameters, int maxChars) {

		// This body runs only when the response is streamed, not when the response is built.
		return (OutputStream output) -> {
			writeToOutputStream(shortEventLogs, index, logFilteringParameters, maxChars, output);
		};
	}

	/**
	 * Writes the given log entries and the configuration to the output stream.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> void writeToOutputStream(
			List<SHORT_LOG_ENTRY> shortEventLogs, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			LogFilteringParameters logFilteringParameters, int maxChars, OutputStream output) throws IOException {

		PrintWriter writer = getPrintWriter(output, maxChars);

		// The header goes through the same writer, so its characters count toward maxChars.
		writer.print(printFiltersToCommentLine(logFilteringParameters.getMaxResults(), maxChars,
				logFilteringParameters.getStartTimestamp(), logFilteringParameters.getEndTimestamp(),
				shouldSortByNewestEntriesFirst(logFilteringParameters), logFilteringParameters.getFilterRegex(),
				logFilteringParameters.isIncludeMatches()));

		for (SHORT_LOG_ENTRY entry : shortEventLogs) {
			writer.write(entry.getFormattedLogEntry());
			writer.println();

			try {
				DETAILED_LOG_ENTRY details = index.getDetailedLog(entry.getTimestamp());
				if (details == null) {
					// A missing detailed log skips only the detail line. The short line for this
					// entry has already been written.
					continue;
				}
				String formattedLogEntry = details.getFormattedLogEntry();
				// An empty detail text adds no blank line.
				if (!StringUtils.isEmpty(formattedLogEntry)) {
					writer.write(formattedLogEntry);
					writer.println();
				}
			} catch (StorageException e) {
				// StreamingOutput may only throw IOException, so storage failures are wrapped.
				// This aborts a download that has already started, and earlier lines may already
				// be sent.
				throw new IOException(e);
			}
		}
		// Both writers buffer output, so without this flush the tail of the download could be
		// lost.
		writer.flush();

	}

	/**
	 * Returns a print writer for the given output stream. If the length of the
	 * file is limited, return a {@link LimitedWriter}, otherwise the writer is
	 * buffered.
	 */
	private static PrintWriter getPrintWriter(OutputStream outputStream, int maxChars) {
		// Output is always UTF-8, whatever the platform default encoding is.
		BufferedWriter internalWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
		// A maxChars of zero or less means no character limit, matching the "unlimited" text in
		// the header.
		if (maxChars > 0) {
			return new PrintWriter(new LimitedWriter(internalWriter, maxChars));
		} else {
			return new PrintWriter(internalWriter);
		}
	}

	/**
	 * Returns a single line describing the filters used to retrieve the logs.
	 * 
	 * @param maxResults
	 *            the maximum number of results requested.
	 * @param start
	 *            starting date as timestamp.
	 * @param end
	 *            end date as a timestamp.
	 */
	private static String printFiltersToCommentLine(int maxResults, int maxChars, long start, long end,
			boolean newestEntriesFirst, String regex, boolean included) {
		String sortingString;
		if (newestEntriesFirst) {
			sortingString = "newest first";
		} else {
			sortingString = "oldest first";
		}

		String includedString;
		if (included) {
			includedString = "included";
		} else {
			includedString = "excluded";
		}

		String regexString = regex + " (matching entries are " + includedString + ")";
		// A null or empty expression is reported as no filter, matching the predicate builder,
		// which keeps every entry then.
		if (StringUtils.isEmpty(regex)) {
			regexString = "none (all entries match)";
		}

		String maxResultsString = String.valueOf(maxResults);
		// Values of zero or less are shown as unlimited, the same rule sortAndTruncateResult
		// applies.
		if (maxResults <= 0) {
			maxResultsString = "unlimited";
		}

		String maxCharsString = String.valueOf(maxChars);
		if (maxChars <= 0) {
			maxCharsString = "unlimited";
		}

		// The bounds are swapped so the header always shows the smaller timestamp first. The
		// sorting text carries the direction. For example, start 2000 and end 1000 print as 1000,
		// then 2000, with "newest first".
		if (start > end) {
			long swap = end;
			end = start;
			start = swap;
		}

		// The trailing newline ends the header, so the first entry starts on its own line.
		return "Filters: Max results: " + maxResultsString + ", max characters: " + maxCharsString + ", start date "
				+ new Date(start).toString() + " (timestamp " + start + "), oldest date: " + new Date(end).toString()
				+ " (timestamp " + end + "), sorting: " + sortingString + ", regex: " + regexString + "\n";
	}



}

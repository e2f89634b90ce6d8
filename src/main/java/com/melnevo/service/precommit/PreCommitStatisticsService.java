/*
 * Builds a plain-text report of precommit task statistics from the global precommit statistics
 * index, served by a GET endpoint that needs the VIEW_SYSTEM_STATUS permission. The endpoint loads
 * all task records once, then passes that list and one StringBuilder through five append methods,
 * each writing its own titled section. Distributions are printed as min, quartiles, median and max
 * by appendQuartiles, and age buckets come from the two creation-time filters. A task counts as
 * complete when its termination instant is set.
 */
package com.melnevo.service.precommit;

import com.google.common.math.Quantiles;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.index.precommit.PrecommitStatisticsIndex.EPrecommitTaskTerminationReason;
import com.melnevo.index.precommit.PrecommitStatisticsIndex.PrecommitTaskInfo;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Retrieves statistics on usage and performance of the precommit API. */
@Path("api/debug/pre-commit-statistics")
public class PreCommitStatisticsService extends ApiBase {

	/** Retrieves statistics on usage of the precommit API. */
	@GET
	@Operation(summary = "Retrieve statistics on usage of the precommit service", description = """
			Provides various statistics on usage and performance of the precommit feature (exclusively for the new "precommit3" feature).""", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String retrievePrecommitStatistics() throws StorageException {
		PrecommitStatisticsIndex index = openGlobalIndex(PrecommitStatisticsIndex.class);
		// Only the second list of the index entries, the task records, is read; it is wrapped as
		// unmodifiable so every append method works from the same read-only list.
		UnmodifiableList<PrecommitTaskInfo> precommitTasks = CollectionUtils.asUnmodifiable(index.getAllEntries().getSecondList());
		StringBuilder result = new StringBuilder(
				"Statistics on precommit tasks executed since creation of this Melnevo instance (since creation of the database).\n");
		// The call order fixes the order of the sections in the returned text, since all five
		// methods append to the same builder.
		appendPrecommitCompletionDurationStatistics(precommitTasks, result);
		appendIncompleteTaskStatistics(precommitTasks, result);
		appendUserStatistics(precommitTasks, result);
		appendTaskCountStatistics(precommitTasks, result);
		appendTaskSizeStatistics(precommitTasks, result);
		return result.toString();
	}

	private static void appendPrecommitCompletionDurationStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTaskInfos, StringBuilder stringBuilder) {
		// duration statistics in seconds
		List<Double> durationsSeconds = precommitTaskInfos.stream()
				.filter(task -> task.getTaskTerminationInstant() != null)
				.map(task -> (double) Duration.between(task.taskCreationInstant, task.getTaskTerminationInstant())
						.toMillis() / 1000)
				.toList();
		stringBuilder.append("\n\nOverall Time until a precommit task is completed (in seconds):\n");
		appendQuartiles(stringBuilder, durationsSeconds);

		// Uses the same completed-only filter as the durations, so both distributions describe the
		// same set of tasks.
		List<Integer> pollingEvents = precommitTaskInfos.stream()
				.filter(task -> task.getTaskTerminationInstant() != null)
				.map(PrecommitTaskInfo::getNumberOfPolls)
				.toList();
		stringBuilder.append("\n\nNumber of polling events until a precommit task is completed "
				+ "(not counting the final polling event that returned the precommit results):\n");
		appendQuartiles(stringBuilder, pollingEvents);
	}
	
	private static void appendIncompleteTaskStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		List<PrecommitTaskInfo> incompleteTasks = precommitTasks.stream()
				.filter(task -> task.getTaskTerminationInstant() == null)
				.toList();
		result.append("\n\nStatistics on incomplete precommit tasks:\n");
		result.append(incompleteTasks.size() + " Tasks are currently incomplete.\n");
		
		// The buckets are nested; each one filters the previous result, which is correct because a
		// task older than one hour is also older than 15 minutes, so a two-hour-old task is
		// counted in both the 15-minute and the one-hour lines.
		List<PrecommitTaskInfo> olderThanFifteenMinutes = filterTasksCreatedBefore(incompleteTasks, Instant.now().minus(15, ChronoUnit.MINUTES));
		result.append("\t").append(olderThanFifteenMinutes.size() + " incomplete tasks were started more than 15 minutes ago.\n");
		
		List<PrecommitTaskInfo> olderThanOneHour = filterTasksCreatedBefore(olderThanFifteenMinutes, Instant.now().minus(1, ChronoUnit.HOURS));
		result.append("\t").append(olderThanOneHour.size() + " incomplete tasks were started more than an hour ago.\n");
		
		List<PrecommitTaskInfo> olderThanOneDay = filterTasksCreatedBefore(olderThanOneHour, Instant.now().minus(1, ChronoUnit.DAYS));
		result.append("\t").append(olderThanOneDay.size() + " incomplete tasks were started more than one day ago.\n");
	}
	
	private static void appendUserStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		// Counts tasks per username; the number of counter values is the number of distinct users,
		// and those counts become the per-user distribution below.
		CounterSet<String> tasksPerUser = new CounterSet<>();
		for (PrecommitTaskInfo task : precommitTasks) {
			tasksPerUser.inc(task.username);
		}
		result.append("\n\n").append(tasksPerUser.values().size()).append(" users started precommit tasks.\n");
		result.append("\nStarted tasks per user:\n");
		appendQuartiles(result, tasksPerUser.values());
	}
	
	private static void appendTaskCountStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		// overall number of tasks
		result.append("\n\nStatistics on precommit tasks:\n");
		result.append("\t").append(precommitTasks.size() + " tasks were started since creation of the database.\n");

		// Mirrors the incomplete-task buckets in the other direction: each narrower window is
		// filtered from the wider one, so the one-hour count never exceeds the one-day count.
		List<PrecommitTaskInfo> newerThanOneDay = filterTasksCreatedAfter(precommitTasks, Instant.now().minus(1, ChronoUnit.DAYS));
		result.append("\t").append(newerThanOneDay.size() + " tasks were started since one day ago.\n");

		List<PrecommitTaskInfo> newerThanOneHour = filterTasksCreatedAfter(newerThanOneDay, Instant.now().minus(1, ChronoUnit.HOURS));
		result.append("\t").append(newerThanOneHour.size() + " tasks were started since an hour ago.\n");

		List<PrecommitTaskInfo> newerThanFifteenMinutes = filterTasksCreatedAfter(newerThanOneHour, Instant.now().minus(15, ChronoUnit.MINUTES));
		result.append("\t").append(newerThanFifteenMinutes.size() + " tasks were started since 15 minutes ago.\n");

		// number of tasks per reason of termination
		List<EPrecommitTaskTerminationReason> terminationReasons = precommitTasks.stream()
				.map(PrecommitTaskInfo::getTaskTerminationReason)
				.filter(Objects::nonNull)
				.toList();
		// Iterating over every enum constant rather than the reasons present means reasons with no
		// tasks are still printed with a count of 0; for reasons [A, A, B], A prints 2, B prints 1
		// and any other constant prints 0.
		for (EPrecommitTaskTerminationReason terminationReason : EPrecommitTaskTerminationReason.values()) {
			long numTasksWithCurrentReason = terminationReasons.stream()
					.filter(reason -> reason == terminationReason)
					.count();
			result.append("\t").append(numTasksWithCurrentReason + " tasks were terminated with reason ").append(terminationReason.toString()).append(".\n");
		}
	}

	private static void appendTaskSizeStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		// task size on number of uploaded files
		List<Integer> numberOfFilesPerTask = precommitTasks.stream().map(task -> task.numberOfNewOrChangedFiles)
				.toList();
		result.append("\n\nNumber of uploaded files (ignoring deletions) per precommit task:\n");
		appendQuartiles(result, numberOfFilesPerTask);

		List<Integer> numberOfDeletedFilesPerTask = precommitTasks.stream().map(task -> task.numberOfDeletedFiles)
				.toList();
		result.append("\n\nNumber of deleted files per precommit task:\n");
		appendQuartiles(result, numberOfDeletedFilesPerTask);

		// task size on uploaded file size
		List<Long> sizeOfFilesPerTask = precommitTasks.stream().map(task -> task.numberOfContentChars).toList();
		result.append("\n\nSize of uploaded files (ignoring deletions) per precommit task (in number-of-chars):\n");
		appendQuartiles(result, sizeOfFilesPerTask);
	}
	
	private static void appendQuartiles(StringBuilder result, Collection<? extends Number> data) {
		// Guava's quantile computation rejects an empty dataset, so this early return keeps an
		// empty index or an empty filter result from failing the whole request.
		if (data.isEmpty()) {
			result.append("\tno data available\n");
			return;
		}

		// Requesting quartile indexes 0 through 4 yields min, Q1, median, Q3 and max in one pass,
		// with linear interpolation between values; for data [1, 2, 3, 4] this gives 1.0, 1.75,
		// 2.5, 3.25 and 4.0.
		Map<Integer, Double> quartiles = Quantiles.quartiles().indexes(IntStream.range(0, 5).toArray())
				.compute(data);
		result.append("\tmin:       ").append(quartiles.get(0)).append("\n");
		result.append("\tquartile1: ").append(quartiles.get(1)).append("\n");
		result.append("\tmedian:    ").append(quartiles.get(2)).append("\n");
		result.append("\tquartile3: ").append(quartiles.get(3)).append("\n");
		result.append("\tmax:       ").append(quartiles.get(4)).append("\n");
	}

	/** Filters all precommit tasks by their creation date. Only tasks created before {@code thresholdTimestamp} are retained in the returned list. */
	private static @NonNull List<PrecommitTaskInfo> filterTasksCreatedBefore(List<PrecommitTaskInfo> precommitTasks, Instant thresholdTimestamp) {
		// isBefore is strict, so a task created exactly at the threshold instant is not counted as
		// older.
		return precommitTasks.stream()
				.filter(task -> task.taskCreationInstant.isBefore(thresholdTimestamp)).toList();
	}

	/** Filters all precommit tasks by their creation date. Only tasks created after {@code thresholdTimestamp} are retained in the returned list. */
	private static @NonNull List<PrecommitTaskInfo> filterTasksCreatedAfter(List<PrecommitTaskInfo> precommitTasks, Instant thresholdTimestamp) {
		// isAfter is strict as well, so a task created exactly at the threshold falls into neither
		// the before nor the after list.
		return precommitTasks.stream()
				.filter(task -> task.taskCreationInstant.isAfter(thresholdTimestamp)).toList();
	}
}

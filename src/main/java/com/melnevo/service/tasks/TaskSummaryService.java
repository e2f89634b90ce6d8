package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Returns a summary of tasks. Consists of json objects that map a {@link ETaskStatus} to its current count.
 */
@Path("api/projects/{project}/tasks/summary")
public class TaskSummaryService extends ApiBase {

	/**
	 * Returns the number of tasks in each possible task state.
	 *
	 * <p>
	 * Tasks that are open are always counted. A task that is not open is only counted if it was created between the
	 * given baseline time and the time given by the commit descriptor (both inclusive). If the commit descriptor points
	 * to the head, there is no upper bound.
	 * </p>
	 *
	 * @param commit
	 *            the time (in milliseconds since 1970) for which to get the summary. This may optionally be prefixed by the
	 *            name of the branch followed by a colon.
	 * @param baseline
	 *            the minimum creation time (in milliseconds since 1970) for a task that is not open to be counted.
	 */
	@GET
	@RequiresProjectPermission(value = { EProjectPermission.VIEW })
	@Operation(summary = "Get task summary", description = "Retrieves the counts of tasks in each possible task state.", tags = {
			"Tasks" }, responses = @ApiResponse(responseCode = "400", description = "Provided timestamp must be greater than the baseline timestamp."))
	public Map<ETaskStatus, Integer> getTaskSummary(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@DefaultValue("1") @Parameter(description = "The baseline from which tasks that don't have a task status of open are counted.") @QueryParam("baseline") UnresolvedCommitDescriptor baseline,
			@BeanParam TaskServiceQueryOptions taskQueryParameters)
			throws StorageException {

		// A head request has no real upper bound, so the maximum long lets every creation time
		// pass.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		long timestamp = historyOption.getTimestamp();
		if (historyOption.isReadHead()) {
			timestamp = Long.MAX_VALUE;
		}

		// An equal baseline and timestamp passes; only a baseline after the timestamp is rejected.
		long baselineTimestamp = baseline.getTimestamp().orElse(Long.MAX_VALUE);
		if (baselineTimestamp > timestamp) {
			throw new BadRequestException("Timestamp must be greater than baseline timestamp.");
		}

		return createTaskSummary(baselineTimestamp, timestamp, taskQueryParameters);
	}

	/**
	 * Creates a map of {@link ETaskStatus} to their number.
	 *
	 * @param baselineTimestamp
	 *            the minimum creation time (in milliseconds since 1970) for a task that is not open to be counted.
	 * @param maxCreatedTimestamp
	 *            the maximum creation time (in milliseconds since 1970) for a task that is not open to be counted.
	 */
	private Map<ETaskStatus, Integer> createTaskSummary(long baselineTimestamp, long maxCreatedTimestamp,
			TaskServiceQueryOptions taskQueryParameters) throws StorageException {
		Map<ETaskStatus, Integer> result = new HashMap<>();
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, /* no need for dependent indexes */ null);

		// Every status starts at 0, so the response always lists all states even when none match.
		for (ETaskStatus status : ETaskStatus.values()) {
			result.put(status, 0);
		}

		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		// The status filter is skipped on purpose, because the result counts each status
		// separately.
		tasks = TaskServiceFilterUtils.applyNonStatusFilters(taskQueryParameters, tasks);
		for (Task task : tasks) {
			ETaskStatus status = task.getStatus();
			// Open tasks count whatever their creation time; e.g. with baseline 1000 and timestamp
			// 2000 a resolved task created at 1500 counts, one created at 2500 does not, and an
			// open one created at 2500 does.
			if (status == ETaskStatus.OPEN || wasCreatedBetween(task, baselineTimestamp, maxCreatedTimestamp)) {
				// The map is prefilled for every status, so get never returns null here.
				result.put(status, 1 + result.get(status));
			}
		}

		return result;
	}

	/** Returns whether the creation timestamp of the task is between (including) the given timestamps. */
	private static boolean wasCreatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long createdTimestamp = task.getCreated();
		// Both bounds are inclusive.
		return startTimestamp <= createdTimestamp && createdTimestamp <= endTimestamp;
	}

}

/*
 * Serves the project findings-list endpoints: filtered, sorted and paginated lists, lookups by ID
 * at a resolved commit, counted lists enriched with finding type names and linked tasks, and file
 * exports. getFindingsWithCount filters first, enriches every matching finding, sorts and
 * paginates the enriched list, and only then updates death commits and adjusts locations on the
 * resulting page. Enrichment fetches type descriptions once for the distinct type IDs and builds a
 * finding-to-tasks map from a single pass over all tasks, instead of querying per finding. Export
 * reuses the base-class retrieval with every page and no location adjustment, then adds blacklist
 * information taken at the filter's commit.
 */
package com.melnevo.service.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;
import com.melnevo.service.tasks.TaskFindingMappingService;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for the base findings list. */
@Path("api/projects/{project}/findings/list")
public class FindingsListService extends ElementFindingsServiceBase implements IElementFindingsServiceApi {

	/**
	 * Returns the findings matching the given options, sorted and paginated according to these options. Only findings
	 * reported by the given {@link UniformPath} are returned. If {@link FindingsRequestOptions#isPretty()}, findings at
	 * lines that have been changed have their locations adjusted.
	 */
	@Override
	public List<TrackedFinding> getFindings(FindingsRequestOptions requestOptions) throws StorageException {
		// The base class does the filtering, sorting, paging and optional location adjustment;
		// only the finding list is kept and the count is dropped.
		return super.retrieveFilteredFindingsWithSortingAndPagination(requestOptions.getUniformPath(),
						requestOptions.isCaseInsensitivePath(), requestOptions.getFindingsFilterSettings(),
						requestOptions.getSortOptions(), requestOptions.getPaginationOptions(),
						requestOptions.isPretty())
				.getFindings();
	}

	/**
	 * Returns the findings for the given findingIds. Only findings that actually match the given findingIds are
	 * returned, not all findings in the index.
	 */
	@Override
	public List<TrackedFinding> getFindingsWithIds(List<String> findingIds, UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The commit is turned into a branch and timestamp read option, so the ID lookup sees the
		// index as it was at that commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		// Wrapping the values in a new ArrayList gives the caller a List of its own, whatever
		// collection type getValues returns.
		return new ArrayList<>(index.getValues(findingIds));
	}

	/**
	 * Returns the {@link TrackedFinding}s matching the given options, including the total number of findings
	 * that match these options. Only findings reported by the given {@link UniformPath} are returned. If
	 * {@link FindingsRequestOptions#isPretty()}, the findings and their locations are adjusted, if
	 * needed.
	 */
	@Override
	public ExtendedFindingsWithCount getFindingsWithCount(FindingsRequestOptions requestOptions) throws StorageException {
		UniformPath uniformPath = requestOptions.getUniformPath();
		FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
		// Only filtering happens here, with no sorting or paging, so the full set of matches is
		// available for enrichment and for the totals returned below.
		FindingsWithCount findingsWithCount = retrieveFilteredFindings(uniformPath, findingsFilterSettings);

		List<TrackedFinding> allFindings = findingsWithCount.getFindings();
		// All matches are enriched, not just one page, because the full enriched list is also
		// passed to ExtendedFindingsWithCount.from beside the page.
		List<TrackedFindingWithTasks> allFindingsWithTask = enhanceToTrackedFindingWithTasks(allFindings);

		// Location adjustment runs after pagination, so only findings on the requested page are
		// adjusted.
		List<TrackedFindingWithTasks> adjustedFindings = applySortingAndPagination(allFindingsWithTask,
				requestOptions.getSortOptions(), requestOptions.getPaginationOptions());
		// Uses the commit from the filter settings, so death commits and locations are judged at
		// the same commit the filter used.
		adjustedFindings = updateDeathCommitsAndAdjustLocations(requestOptions.isPretty(), uniformPath,
				adjustedFindings, findingsFilterSettings.getCommit());
		return ExtendedFindingsWithCount.from(findingsWithCount, allFindingsWithTask, adjustedFindings,
				requestOptions.getPaginationOptions().getNextStartIndex());
	}

	@NonNull
	private List<TrackedFindingWithTasks> enhanceToTrackedFindingWithTasks(List<TrackedFinding> allFindings)
			throws StorageException {
		// A set of type IDs means each type is looked up once; for example, 500 findings of 3
		// types cause one schema query for 3 keys.
		Set<String> findingTypeIds = CollectionUtils.mapToSet(allFindings, IndexFinding::getTypeId);
		Map<String, FindingTypeDescription> typeIdToTypeDescription = loadFindingTypeIdToNameMapping(findingTypeIds);

		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding();
		return CollectionUtils.map(allFindings, finding -> {
			// This relies on the map built above holding a description for every type ID that
			// occurs in these findings.
			String typeName = typeIdToTypeDescription.get(finding.getTypeId()).getName();

			// A finding that no task references gets an empty set, so groupByStatus returns an
			// empty ListMap for it.
			Set<Task> tasks = taskReferencesByFinding.getCollectionOrElse(finding.getId(),
					Set.of());
			ListMap<ETaskStatus, TaskFindingMappingService.SimpleTask> tasksByStatus = groupByStatus(tasks);
			return new TrackedFindingWithTasks(finding, typeName, tasksByStatus);
		});
	}

	@NonNull
	private SetMap<String, Task> getTaskReferencesByFinding() throws StorageException {
		// The task index is opened without a history option, unlike the commit-based lookups in
		// this class.
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		List<Task> allTasks = taskIndex.getAllTasks();
		SetMap<String, Task> taskReferencesByFinding = new SetMap<>();

		// A finding referenced by several tasks is mapped to all of them, while the set absorbs a
		// task that lists the same finding twice.
		for (Task task : allTasks) {
			for (String findingId : task.getFindingIds()) {
				taskReferencesByFinding.add(findingId, task);
			}
		}
		return taskReferencesByFinding;
	}

	@NonNull
	private Map<String, FindingTypeDescription> loadFindingTypeIdToNameMapping(Set<String> findingTypeIds)
			throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = openProjectIndex(FindingsSchemaIndex.class, null);

		// The set is copied into a list so that keys and fetched values share one order, which
		// zipAsMap needs for pairing.
		List<String> findingTypeIdsList = new ArrayList<>(findingTypeIds);
		List<FindingTypeDescription> values = findingsSchemaIndex.getValues(findingTypeIdsList);
		// zipAsMap pairs the i-th ID with the i-th value, so this depends on getValues returning
		// exactly one entry per key, in key order.
		@NonNull Map<@NonNull String, FindingTypeDescription> typeIdToTypeDescription = CollectionUtils
				.zipAsMap(findingTypeIdsList, values);
		return typeIdToTypeDescription;
	}

	private static ListMap<ETaskStatus, TaskFindingMappingService.SimpleTask> groupByStatus(Set<Task> tasks) {
		ListMap<ETaskStatus, TaskFindingMappingService.SimpleTask> resultingTasks = new ListMap<>();
		// The mapped result is discarded and map is used only to add each task, reduced to its ID
		// and subject, under its status.
		CollectionUtils.map(tasks,
				task -> resultingTasks.add(task.getStatus(),
						new TaskFindingMappingService.SimpleTask(task.getId(), task.getSubject())));
		return resultingTasks;
	}

	/**
	 * Returns a file download with all findings matching the given filter and sort options for the given provided path,
	 * potentially of all findings available.
	 */
	@Override
	public Response getFindingsExport(FindingsExportRequestOptions requestOptions)
			throws StorageException {
		FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
		// The export ignores case-insensitive path matching and pretty adjustment, and it requests
		// all findings instead of one page.
		List<TrackedFinding> findings = super.retrieveFilteredFindingsWithSortingAndPagination(
				requestOptions.getUniformPath(), false,
				findingsFilterSettings, requestOptions.getSortOptions(), FindingsPaginationOptions.all(), false).getFindings();

		// Blacklist information is read at the same commit the filter uses, so it matches the
		// exported findings.
		List<FindingBlacklistInfo> blacklistedFindingInfos =
				getFindingBlacklistInfos(findings, findingsFilterSettings.getCommit());

		// The requested export format builds the download, using the base URL from global storage
		// and the service's primary public ID.
		return requestOptions.getExportFormat().createFindingsExportDownload(findings, blacklistedFindingInfos,
				BaseUrlOption.getBaseUrl(getGlobalStorageSystem()), serviceInfo.getPrimaryPublicId());
	}

}

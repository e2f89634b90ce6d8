/*
 * Serves a project's parse log entries through two endpoints. The first returns one element's
 * entries at the commit that last changed it; the second returns a sorted page of the whole log.
 * Both open the project's ParseLogIndex, and the element endpoint first resolves the requested
 * commit and looks up the element's last change before querying.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.repository.RepositoryLastChangeServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for retrieving a list of all {@link ParseLogEntry} of a project.
 */
@Path("api/projects/{project}/parse-log")
public class ParseLogService extends ApiBase {

	/** Returns all parse logs for a specific path. */
	@GET
	@Path("element")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List parse log of single element", description = "Lists all parse log entries for the element with given uniform path.", tags = "Logging")
	public List<ParseLogEntry> listForElement(
			@QueryParam("uniform-path") @Parameter(description = "The uniform path for which parse log entries should be retrieved.") String uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", allowEmptyValue = true) UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The optional t parameter is resolved to a commit, and the element's last change is
		// looked up for it. The index is then queried with that change's commit rather than with
		// the requested one.
		Optional<RepositoryLogEntryAggregate> lastChange = RepositoryLastChangeServiceUtils.findLastChangeForElement(
				uniformPath, resolve(commit), true, getProjectStorageSystem(), LogManager.getLogger());
		// An element with no recorded change yields an empty list instead of an error.
		if (!lastChange.isPresent()) {
			return Collections.emptyList();
		}
		ParseLogIndex index = openProjectIndex(ParseLogIndex.class, null);
		List<ParseLogEntry> logs = index.getParseLogEntries(uniformPath, lastChange.get().getCommit());
		// Results are returned in the natural order of ParseLogEntry.
		return CollectionUtils.sort(logs);
	}

	/** Returns all parse logs of one project. */
	@GET
	@Path("all")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "List parse log of project", description = "Lists all parse log entries for the project.", tags = "Logging")
	public List<ParseLogEntry> listAll(
			@Parameter(description = "The logs will start at this given index.", allowEmptyValue = true) @QueryParam("start") @DefaultValue("0") int startIndex,
			@Parameter(description = "Limits the number of returned logs to the given number.", allowEmptyValue = true) @QueryParam("max") @DefaultValue("50") int maxResults)
			throws StorageException {
		ParseLogIndex parseLogIndex = openProjectIndex(ParseLogIndex.class, null);
		List<ParseLogEntry> parseLogEntries = parseLogIndex.getAllParseLogEntries();
		// Sorting happens before paging, so the same start and max select the same slice on each
		// call as long as the log is unchanged.
		Collections.sort(parseLogEntries);
		// Both bounds are clamped to the list size, so an out-of-range page comes back short or
		// empty. With 120 entries, start 100 and max 50 give start 100 and end min(150, 120) =
		// 120, which is 20 entries. Start 500 gives start = end = 120 and an empty list.
		int start = Math.min(startIndex, parseLogEntries.size());
		int end = Math.min(start + maxResults, parseLogEntries.size());
		// subList returns a view backed by the sorted list, not a copy.
		return parseLogEntries.subList(start, end);
	}
}

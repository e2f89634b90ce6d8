/*
 * Answers a system-status request with one summary per project the caller may see. Each summary
 * pairs the project's name and primary public ID with the entry count of its ParseLogIndex.
 * Projects are visited in turn, and a project whose index cannot be opened is logged and left out,
 * so the rest of the list is still returned.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Service for retrieving an overview of the {@link ParseLogIndex} of each project.
 */
@Path("api/system/parse-log/overview")
public class ParseLogOverviewService extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Retrieves an overview over the parse log for each project. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get parse log overview", description = "Returns overview information about the parse log entries in all visible projects", tags = "Logging")
	public List<ParseLogOverviewEntry> getAllOverviewEntries() throws StorageException {
		List<ParseLogOverviewEntry> overview = new ArrayList<>();
		// Only projects from the caller's permissions are visited, so the list never contains a
		// project the caller cannot see.
		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			try {
				ParseLogIndex parseLogIndex = getIndexLayer().openNonHistorizedProjectIndex(ParseLogIndex.class,
						project);
				overview.add(new ParseLogOverviewEntry(project.getName(), project.getPrimaryPublicId(),
						parseLogIndex.getNumberOfEntries()));
			} catch (StorageException e) {
				LOGGER.error("Error obtaining information for project " + project + ": " + e.getMessage(), e);
			}
		}
		return overview;
	}
}

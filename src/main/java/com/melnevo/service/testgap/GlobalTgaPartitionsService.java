/*
 * Lists the coverage partitions of every project the caller can view, server-wide.
 * getAllPartitions asks the permission object for the visible projects, opens each project's
 * partition index through that project's own storage system, and pairs the project's primary
 * public id with its partition list in a ProjectPartitionsInfo.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/**
 * Returns a list of partitions for all projects
 */
@Path("api/test-coverage/line-based/partitions")
@ServiceType(EServiceType.WEB_UI)
public class GlobalTgaPartitionsService extends ApiBase {

	/**
	 * The endpoint declares no required permission, so the filtering by view rights happens in the
	 * body, which only looks at the projects getVisibleProjects returns.
	 */
	@GET
	@Operation(
			summary = "Get test coverage partitions",
			description = "Returns a the available test coverage partitions. "
					+ "Each object contains a project and it's test partitions.",
			tags = { "Test Coverage" })
	@RequiresNoPermission(description = "Only partitions are returned for which the user has view permissions.")
	public List<ProjectPartitionsInfo> getAllPartitions() throws StorageException {
		List<ProjectPartitionsInfo> projectPartitions = new ArrayList<>();
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		// With no visible projects, the empty result list is returned at once, so no index is
		// opened.
		if (visibleProjects.isEmpty()) {
			return projectPartitions;
		}
		for (ProjectInfo project : visibleProjects) {
			// Storage is reached by the internal id, while the response carries the primary public
			// id. The result order follows the order of the visible projects.
			ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(project.getInternalId())
					.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
			projectPartitions.add(
					new ProjectPartitionsInfo(project.getPrimaryPublicId(), partitionIndex.getCoveragePartitions()));
		}
		return projectPartitions;
	}
}

/*
 * Returns the coverage partition names of one project, read from its external analysis partition
 * index, to callers who hold view permission on that project.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Returns a list of partitions in this project, across all its branches
 */
@Path("api/projects/{project}/test-coverage/line-based/partitions/all")
@ServiceType(EServiceType.WEB_UI)
public class TgaCrossBranchPartitionsService extends ApiBase {

	/**
	 * Unlike the server-wide partitions endpoint, this one is bound to the project in the path and
	 * demands view permission up front, so the body does no filtering by visibility.
	 */
	@GET
	@Operation(
			summary = "Get all test coverage partitions",
			description = "Returns the all available test coverage partitions of the project across all branches.",
			tags = { "Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllPartitions() throws StorageException {
		// The index's partition list is returned as is, with no sorting or deduplication applied
		// here.
		ExternalAnalysisPartitionIndex partitionIndex = openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
		return partitionIndex.getCoveragePartitions();
	}
}

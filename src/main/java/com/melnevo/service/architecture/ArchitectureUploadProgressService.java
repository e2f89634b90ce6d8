/*
 * Reports which architecture uploads for a project are still being analysed, as a map from uniform
 * path to upload type. The optional query parameter "t" names a time, optionally prefixed by a
 * branch. It is turned into a history option, and the lookup is delegated to
 * ArchitectureAssessmentUtils together with the project's storage system.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Service to check if an upload of an architecture analysis result is in progress. */
@Path("api/projects/{project}/architecture-analysis-progress")
public class ArchitectureUploadProgressService extends ApiBase {

	/** Returns a map of uniform path to upload type of all running architecture uploads. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture analysis progress.", description = "Returns pending architecture uploads.", tags = "Architecture")
	public Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> getPendingArchitectureUploads(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// This method only supplies the project storage and the history option built from t;
		// reading the pending uploads, and how an absent t is treated, are left to the called
		// helpers.
		return ArchitectureAssessmentUtils.getUploadsInProgress(getProjectStorageSystem(),
				determineHistoryOption(commit));
	}
}

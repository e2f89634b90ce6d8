package com.melnevo.service.testgap;

import com.melnevo.index.testgap.MethodLastTestedIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides the list of test coverage partitions that are available for a project which the user wants to request data
 * for.
 */
@Path("api/projects/{project}/test-coverage/line-based/partitions")
@ServiceType(EServiceType.WEB_UI)
public class TgaPartitionsService extends ApiBase {

	/**
	 * Returns a list of all line-based test coverage partitions for the project for the given commit.
	 */
	@GET
	@Operation(summary = "Get test coverage partitions", description = "Returns the available test coverage partitions of the project.", tags = {
			"Test Coverage" })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public List<String> getPartitions(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Partitions are read from the method-last-tested index as of the history option derived
		// from the given commit, which may carry a branch prefix.
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				determineHistoryOption(commit));
		// Sorted so the partition list has a stable, alphabetical order.
		return CollectionUtils.sort(methodLastTestedIndex.getPartitions());
	}

}

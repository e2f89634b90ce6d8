/*
 * Answers, under a hidden legacy path, which commits of the project correspond to a given revision
 * string, by reading the project's RepositoryRevisionIndex; view permission on the project is
 * required.
 */
package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** API of the RepositoryTimestampByRevisionService */
@Hidden
@LegacyApi
@Path("p/{project}/repository-timestamp-by-revision")
public class LegacyRepositoryTimestampByRevisionService extends ApiBase {

	/** Gets the commits corresponding to a specific revision. */
	@GET
	@Path("{revision}")
	@Operation(summary = "Get melnevo commits", description = "Returns the melnevo commit representations for a given revision. As a revision can occur in multiple repositories, more than one commit may be returned.", tags = {})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CommitDescriptor> getCommitsForRevision(@PathParam("revision") String revision)
			throws StorageException {
		// Opened with no access option, matching how other project indexes are opened without a
		// specific one in this package.
		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);
		// extractFirstList selects the list of commit descriptors that is returned; there may be
		// more than one commit for a revision.
		return index.getCommits(revision).extractFirstList();
	}

}

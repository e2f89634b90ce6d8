package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Provides the total added/removed findings per commit.
 */
@Path("api/projects/{project}/finding-churn/count")
public class FindingChurnCountService extends ApiBase {

	/**
	 * Returns the number of gained and lost findings per commit in the given commits.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(description = "This service provides access to the finding churn count.")
	public List<FindingChurnCount> getFindingChurnCount(@QueryParam("commit") List<UnresolvedCommitDescriptor> commits)
			throws StorageException {
		// Unresolved descriptors such as branch-prefixed timestamps are turned into concrete
		// commits before the index lookup.
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		return getIndex().getEntries(commitDescriptors);
	}

	/**
	 * POST variant of {@link #getFindingChurnCount(List)}.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(description = "This service provides access to the finding churn count.")
	public List<FindingChurnCount> postFindingChurnCount(
			@FormParam("commit") List<UnresolvedCommitDescriptor> commits) throws StorageException {
		// Same logic as the GET variant; form data keeps long commit lists out of the URL.
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		return getIndex().getEntries(commitDescriptors);
	}

	/**
	 * Returns a {@link FindingChurnCountIndex} to access the churn count map.
	 *
	 * @throws StorageException
	 *             if the index could not be opened
	 */
	protected FindingChurnCountIndex getIndex() throws StorageException {
		// Opened with a null history option, so entries are looked up by the resolved commits
		// passed in.
		return openProjectIndex(FindingChurnCountIndex.class, null);
	}
}

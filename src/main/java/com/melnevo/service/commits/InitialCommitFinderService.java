/*
 * Answers which commit first touched a file on a branch, or which commit comes first on that
 * branch when no file is named. It loads the branch's commit list from the commit descriptor
 * index. For a path, it asks the repository log file index for the oldest log entry of that path
 * among those commits.
 */
package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Finds the initial commit of a given file */
@Path("api/projects/{project}/initial-commit-finder/{unresolvedCommit}")
public class InitialCommitFinderService extends ApiBase {

    /**
     * Returns the initial commit which added the file at the given path, or the first commit on the branch if no path
     * is given.
     */
    @GET
    @Operation(description = "Returns the initial commit which added the file at the given path.")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public CommitDescriptor findInitialCommit(
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
                    + "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
                    + "of the branch, followed by a colon.")
            @PathParam("unresolvedCommit")
                    UnresolvedCommitDescriptor unresolvedCommitDescriptor,

            @Parameter(description = "The path of the file")
            @QueryParam("uniformPath")
                    String uniformPath)
            throws StorageException {
        CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
        RepositoryLogFileIndex repositoryLogFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
        // Only the branch name is taken from the path descriptor, falling back to the project's
        // default branch; its timestamp part does not narrow this list.
        List<ParentedCommitDescriptor> commitsOnBranch = commitDescriptorIndex
                .getCommitsForBranch(unresolvedCommitDescriptor.getBranchName().orElse(getDefaultBranchName()));
        if (uniformPath != null) {
            // The result is the commit carried by the oldest log entry the index finds for this
            // path.
            RepositoryLogFileEntry oldestEntry = repositoryLogFileIndex.getOldestEntryForPath(commitsOnBranch, uniformPath);
            return oldestEntry.getCommit();
        } else {
            if (!commitsOnBranch.isEmpty()) {
                // Element 0 of the list is returned as the branch's first commit, so this depends
                // on the order in which the index lists commits.
                return commitsOnBranch.get(0);
            }
        }
        // Reached only for an empty branch with no path; a JAX-RS method that returns null yields
        // a response with no body.
        return null;
    }
}

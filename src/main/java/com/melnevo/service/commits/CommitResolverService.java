/*
 * Turns a commit descriptor written in a URL path segment into a resolved commit for a project the
 * caller may view. The resolution itself is delegated to the inherited resolve method.
 */
package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Resolves a {@link UnresolvedCommitDescriptor} to a {@link CommitDescriptor} */
@Path("api/projects/{project}/commit-resolver/{unresolvedCommit}")
public class CommitResolverService extends ApiBase {

    /** Returns the a resolved commit Descriptor for the given commit descriptor string */
    @GET
    @Operation(description = "Returns the a resolved commit Descriptor for the given commit descriptor string.")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public CommitDescriptor resolveCommit(
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
                    + "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
                    + "of the branch, followed by a colon.")
            @PathParam("unresolvedCommit")
                    UnresolvedCommitDescriptor unresolvedCommit)
            throws StorageException {
        // The branch-and-timestamp form described on the parameter is interpreted by the inherited
        // resolve; its StorageException is not caught here and reaches the caller.
        return resolve(unresolvedCommit);
    }

}

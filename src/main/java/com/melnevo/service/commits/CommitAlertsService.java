/*
 * Exposes the stored alerts of a project's commits to callers with view permission. Both endpoints
 * first resolve the requested commit descriptors and then look them all up in one call to the
 * commit alert index. Their results therefore differ only in where the commits are read from.
 */
package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Returns the commit alerts for the given commit */
@Path("api/projects/{project}/commit-alerts")
public class CommitAlertsService extends ApiBase {

    @GET
    @Operation(summary = "Get commit alerts", description = "Provides access to the alerts for the given commits.")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<@Nullable CommitAlerts> getCommitAlerts(
            @QueryParam("commit") List<UnresolvedCommitDescriptor> commits)
            throws StorageException {
        List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
        return getIndex().getEntries(commitDescriptors);
    }

    /**
     * Same lookup as the GET endpoint, but the commits come from form fields in the request body,
     * so a long list does not have to fit into the URL.
     */
    @POST
    @Operation(summary = "Retrieve commit alerts", description = "Provides access to the alerts for the given commits.")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<@Nullable CommitAlerts> postCommitAlerts(
            @FormParam("commit") List<UnresolvedCommitDescriptor> commits)
            throws StorageException {
        List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
        // Elements of the returned list may be null, as its type marks.
        return getIndex().getEntries(commitDescriptors);
    }

    /**
     * Protected, so a subclass can supply a different commit association index; both endpoints go
     * through this method.
     */
    protected ICommitAssociationIndex<CommitAlerts> getIndex() throws StorageException {
        return openProjectIndex(CommitAlertIndex.class, null);
    }
}

package org.solmerio.engine.service.index;

import com.melnevo.index.repository.RepositoryUpdateUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.ServicePermissions;

/** Service for trigger commit-hooks */
@Path("api/" + CommitHookService.SERVICE_NAME)
public class CommitHookService extends ApiBase {

	/** Name of the service in URLs */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** The name of the parameter */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** Parameter description */
	private static final String REPOSITORY_PARAM_DESCRIPTION = "The URL of the repository affected or a prefix of the URL. " +
			"To determine triggers that should be scheduled, " + "this URL must be a prefix of the repository URLs " + "used by the triggers. So being too " + "detailed here might stop " + "the hook from working.";

	/** Handle trigger commit-hook requests */
	@POST
	@Operation(summary = "Trigger commit hook", description = "Allows to trigger periodic jobs via a commit hook.")
	@RequiresNoPermission(description = "The user needs the Trigger Commit Hook permission on all projects that are affected by the commit hook")
	@Consumes("*/*")
	public void triggerCommitHookPost(
			@Parameter(description = REPOSITORY_PARAM_DESCRIPTION) @QueryParam(REPOSITORY_PARAMETER) String repository)
			throws StorageException {
		// The endpoint itself declares no permission. The real check runs in this callback, which
		// receives the set of projects whose triggers match the repository URL prefix. A
		// ForbiddenException thrown there reaches the caller.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository, getIndexLayer(),
				projects -> checkPermissions(getPermissions(), projects));

	}

	/**
	 * Checks that the user has appropriate permissions on every provided project.
	 *
	 * @param permissions                 the permissions to verify.
	 * @param externallyTriggeredProjects the projects to verify.
	 * @throws ForbiddenException if the user is missing permissions on one of the provided projects.
	 */
	private static void checkPermissions(ServicePermissions permissions,
										 Set<InternalProjectId> externallyTriggeredProjects) {
		// An empty set passes. The first project lacking the commit-hook permission ends the loop,
		// so later projects are not checked.
		try {
			for (InternalProjectId project : externallyTriggeredProjects) {
				permissions.checkCommitHook(project);
			}
		} catch (StorageException | ForbiddenException e) {
			// A StorageException during the check is also reported as forbidden. This lets the
			// callback throw only an unchecked exception, and the original stays attached as the
			// cause.
			throw new ForbiddenException(e.getMessage(), e);
		}
	}
}

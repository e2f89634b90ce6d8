/*
 * Serves a project file's stored content over REST, either as the raw token element or as a
 * formatted element carrying code links and issue references. Both endpoints turn the optional "t"
 * query value into a history option with determineHistoryOption and delegate to
 * TokenElementServiceUtils, reading through the project storage system of the current request. The
 * formatted endpoint also hands over getProjectIndex so the utilities can open further indexes
 * lazily. Responses are cached with a max age of 1 and ETags built from the analysis state and the
 * request.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * RESTful web service to provide access to the content of a file (token element info).
 */
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
@Path("api/projects/{project}/content")
public class TokenElementService extends ApiBase {

	/** Returns the content of the element with the given path. */
	@GET
	@Operation(summary = "Get content for an element", description = "Retrieves the content for an element.", tags = "Source Code")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BasicTokenElementInfo getTokenElementInfo(@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
													 @Parameter(description = "Uniform path to obtain the token element info for", required = true,
															allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// The architecture prefix is stripped inside retrieveElement, so callers pass the path as
		// received; when the path has no stored content, null is returned as the response entity.
		return TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
	}

	/** Returns the content of the element with the given path. */
	@GET
	@Operation(summary = "Get formatted content for an element", description = "Retrieves the formatted content for an element.", tags = "Source Code")
	@Path("formatted")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FormattedTokenElementInfo getFormattedTokenElementInfo(@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
																  @Parameter(description = "Uniform path to obtain the token element info for", required = true,
														allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath, @Parameter(description = "If the output should be pretty-printed") @QueryParam("pretty") boolean pretty)
			throws StorageException {
		// The method reference adapts openProjectIndex to the BiFunction the utilities expect,
		// which is how they reach the issue, issue-reference and spec-item indexes without a
		// checked exception in their signature.
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(), this::getProjectIndex,
				determineHistoryOption(commit), uniformPath, pretty);
	}

	// BiFunction cannot throw the checked StorageException that openProjectIndex declares, so
	// storage failures surface as an HTTP 500 via InternalServerErrorException, keeping the
	// original exception as the cause.
	private <T extends IProjectIndex> T getProjectIndex(Class<T> indexClass,
														HistoryAccessOption historyAccessOption) {
		try {
			return openProjectIndex(indexClass, historyAccessOption);
		} catch (StorageException e) {
			throw new InternalServerErrorException("Formatting failed: " + e.getMessage(), e);
		}
	}

}

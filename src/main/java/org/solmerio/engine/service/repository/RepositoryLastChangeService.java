package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides access to the last change of a file in the repository.
 */
@Path("api/projects/{project}/repository/last-change/{uniformPath}")
public class RepositoryLastChangeService extends ApiBase {

	/** this class's logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns log entry for the last change, either file or folder, containing the file
	 * or folder given by {@code uniformPath}.
	 *
	 * @param commit
	 * 		the commit to lookup at
	 * @param excludeExternalUploads
	 * 		whether log entries of external uploads should be excluded for determining the
	 * 		last change date.
	 * @param uniformPath
	 * 		the uniform path of the file
	 */
	@GET
	@Operation(summary = "Return last change log entry", description = "Returns the log entry for the last change "
			+ "containing the given file.", tags = { "Project" }, responses = {
					@ApiResponse(responseCode = "204", description = "No change was found for the given uniform path.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RepositoryLogEntry getLastChangeLogEntry(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam("exclude-external-uploads") @Parameter(description = "Whether external uploads should be ignored for the last change date.") boolean excludeExternalUploads,
			@PathParam("uniformPath") UniformPath uniformPath) throws StorageException {

		// The commit parameter is resolved to a concrete commit first. The path is passed as a
		// string and may denote a file or a folder.
		Optional<RepositoryLogEntryAggregate> logEntry = RepositoryLastChangeServiceUtils.findLastChangeForElement(
				uniformPath.toString(), resolve(commit), excludeExternalUploads, getProjectStorageSystem(), LOGGER);
		// Returning null when no change exists gives the documented 204 response. An aggregate is
		// reduced to its entry for the primary repository.
		return logEntry.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryRepository).orElse(null);
	}
}

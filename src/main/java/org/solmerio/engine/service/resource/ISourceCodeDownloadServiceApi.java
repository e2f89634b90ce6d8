package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides the endpoint for downloading the contents of a file. */
public interface ISourceCodeDownloadServiceApi {

	/** Returns the content of the file at the given uniform path as a download. */
	@GET
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_OCTET_STREAM })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Download source code", description = "Downloads the content of the file at the given uniform path.", tags = {
			"Source Code" })
	Response getCode(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam("expect-file-unknown") @DefaultValue("false") @Parameter(description = "If the file may be unknown; then an empty response is returned instead of an error.") boolean expectFileUnknown)
			throws NotFoundException, StorageException;
}

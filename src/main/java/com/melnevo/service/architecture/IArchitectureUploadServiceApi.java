package com.melnevo.service.architecture;

import static com.melnevo.service.architecture.ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER;
import static com.melnevo.service.architecture.ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER_DESCRIPTION;
import static com.melnevo.service.architecture.ArchitectureUploadService.DEFAULT_COMMIT_MESSAGE;

import com.melnevo.service.architecture.ArchitectureConverter.EArchitectureFormat;
import com.melnevo.service.architecture.ArchitectureUploadService.ArchitectureInfoWithUniformPath;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.MultiPart;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** API of the service that uploads and deletes architectures. */
public interface IArchitectureUploadServiceApi {

	/** Uploads the architecture sent by the architecture editor as JSON. */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Upload architecture from the editor", description = "Uploads the architecture sent by the architecture editor and schedules its assessment.", tags = "Architecture")
	void uploadArchitecture(@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = COMMIT_MESSAGE_PARAMETER_DESCRIPTION) @QueryParam(COMMIT_MESSAGE_PARAMETER) @DefaultValue(DEFAULT_COMMIT_MESSAGE) String commitMessage,
			@RequestBody(description = "The architecture and its uniform path", required = true) ArchitectureInfoWithUniformPath architectureInfo)
			throws SolmeRioException;

	/** Uploads one or more architecture files. */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Upload architectures", description = "Uploads architecture files (form parts named by the architecture path or 'file') and schedules their assessment.", tags = "Architecture")
	void uploadArchitecture(@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = COMMIT_MESSAGE_PARAMETER_DESCRIPTION) @QueryParam(COMMIT_MESSAGE_PARAMETER) @DefaultValue(DEFAULT_COMMIT_MESSAGE) String commitMessage,
			@Parameter(description = "The format of the uploaded files") @QueryParam("format") @DefaultValue("MELNEVO_ARCHITECTURE") EArchitectureFormat format,
			@Parameter(description = "Uniform path of an architecture used as template for file lists") @QueryParam("template") String templatePath,
			MultiPart multiPart) throws StorageException;

	/** Deletes the architecture at all commits it was uploaded at. */
	@DELETE
	@Path("all-commits/{uniformPath:.*}")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Delete architecture in all commits", description = "Deletes the architecture at every commit it was uploaded at.", tags = "Architecture")
	void deleteAllArchitectureCommits(
			@Parameter(description = "Uniform path of the architecture") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = COMMIT_MESSAGE_PARAMETER_DESCRIPTION) @QueryParam(COMMIT_MESSAGE_PARAMETER) @DefaultValue("Deleted architecture") String commitMessage)
			throws StorageException;

	/** Deletes the architecture at the upload commit. */
	@DELETE
	@Path("{uniformPath:.*}")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Delete architecture", description = "Deletes the architecture at the given commit.", tags = "Architecture")
	void deleteArchitecture(@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "Uniform path of the architecture") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = COMMIT_MESSAGE_PARAMETER_DESCRIPTION) @QueryParam(COMMIT_MESSAGE_PARAMETER) @DefaultValue("Deleted architecture") String commitMessage)
			throws StorageException;
}

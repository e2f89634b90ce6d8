package com.melnevo.service.external;

import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** API that serves the Melnevo Upload Wizard in the UI. */
@Path("api/projects/{project}/ts-upload-wizard")
public class MelnevoUploadWizardService extends ExternalUploadWizardService {

	/**
	 * This GET method is called to receive all the information needed to render the wizard in the UI
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Input for the Melnevo Upload wizard.", description = "Returns the input needed to render the Melnevo Upload wizard in the UI.")
	public MelnevoUploadWizardInput getWizardInput(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		return new MelnevoUploadWizardInput(getUsersWithUploadPermission(projectId),
				BaseUrlOption.getBaseUrl(getGlobalStorageSystem()) != null);
	}

	private static class TSUploadCommandRequest {

		@Parameter(required = true, description = "The project ID to which the external coverage report should be uploaded")
		@PathParam("project")
		private PublicProjectId projectId;
		@Parameter(required = true, description = "The Melnevo user which should be used to perform the upload")
		@QueryParam("user")
		private String userName;
		@Parameter(required = true, description = "The partition in which to store the uploaded coverage in Melnevo")
		@QueryParam("partition")
		private String partition;
		@Parameter(required = true, description = "The format of the external upload data")
		@QueryParam("format")
		private EReportFormat format;
	}

	/** Returns a valid melnevo-upload command for the given user inputs. */
	@GET
	@Path("ts-upload-invocation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a valid melnevo-upload invocation.", description = "Allows the user to get a valid melnevo-upload invocation that the Melnevo Upload wizard UI created.")
	public Response getInvocation(@BeanParam TSUploadCommandRequest request) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		if (baseUrl == null) {
			throw new BadRequestException("No base URL configured in the Melnevo admin settings");
		}

		String accessKey = getOrCreateAccessKey(request.userName);
		return Response.ok(createTSUploadInvocation(request, baseUrl, accessKey)).build();
	}

	/**
	 * Creates a melnevo-upload command line with the required parameters to upload
	 * the external report to Melnevo for the user-selected project and user.
	 */
	private static String createTSUploadInvocation(TSUploadCommandRequest request, String baseUrl,
			String userAccessKey) {
		StringBuilder invocation = new StringBuilder("melnevo-upload");

		invocation.append(" -s ").append(baseUrl);
		invocation.append(" -p ").append(request.projectId);
		invocation.append(" -u ").append(escapeInputParameters(request.userName));
		invocation.append(" -a ").append(userAccessKey);
		invocation.append(" -t ").append(wrapWithQuotationMarks(escapeInputParameters(request.partition)));
		invocation.append(" -f ").append(request.format.toString());

		return invocation.toString();
	}

	/** Escapes quotation marks in user input for use in a shell or batch script. */
	private static String escapeInputParameters(String input) {
		return StringUtils.escapeChars(input, CollectionUtils.asMap(Pair.createPair("\"", "\\\""),
				Pair.createPair("'", "\\'")));
	}

	/** Wraps a string value with quotation marks. */
	private static String wrapWithQuotationMarks(String input) {
		return StringUtils.surroundWith(input, "\"", "\"");
	}
}

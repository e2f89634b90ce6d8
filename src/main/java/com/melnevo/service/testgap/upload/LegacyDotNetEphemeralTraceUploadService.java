/*
 * Accepts the retired .NET ephemeral-trace upload, in which parameters may arrive either as query
 * parameters or as multipart fields, and forwards it to DotNetEphemeralTraceUploadService. The
 * method first merges both parameter sources into one map and checks that a version is present. It
 * then calls the newer service with the commit parsed from t, the version, the partition, the
 * message and only the parts named report. Not-found errors from the delegate are turned into 400
 * responses by the option passed to the legacy helper.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.Map;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * REST Service for importing coverage information from the .NET ephemeral profiler (profiles only on the method level).
 * <p>
 * This service is designed to be used in combination with the DotNetDebugInfoUploadService. The assignment of the
 * method-level coverage data to files happens based on the version that is contained in the uploaded debug information.
 *
 * Compatibility layer for decommissioned Melnevo API.
 */
@Hidden
@LegacyApi
@Path("p/{project}/dotnet-ephemeral-trace-upload")
public class LegacyDotNetEphemeralTraceUploadService extends ApiBase {

	/**
	 * Supplies the query parameters that mergeParameters combines with the multipart form fields.
	 */
	@Context
	private UriInfo uri;

	/**
	 * Handed to the legacy helper together with the target service class for the delegated call.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * POST a new .NET ephemeral coverage session.
	 */
	@POST
	@Operation(summary = "Upload .NET ephemeral profiler coverage",
			description = "Service for importing coverage information from the .NET ephemeral profiler " +
					"(profiles only on the method level).",
			tags = {"External Analysis"}, responses = {
			@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "",
					description = "Partition name not provided."),
			@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "",
					description = "No session with provided id found."),
			@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "",
					description = "The provided program version is not known to Melnevo."),
			@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "",
					description = "No reports provided via the report multi-part form data parameter"),
			@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "",
					description = "Missing value for parameter version."),
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@SuppressWarnings("unchecked")
	public Response uploadDotNetEphemeralCoverage(
			@RequestBody(required = true) FormDataMultiPart multiPart) throws Exception {
		Map<String, String> parameters;
		try {
			parameters = LegacyExternalReportUploadServiceUtils
					.mergeParameters(uri, multiPart);
		} catch (IOException e) {
			// An I/O failure while reading the form fields is a server-side problem, so it becomes
			// a 500 rather than a 400.
			throw new InternalServerErrorException(e);
		}
		// The version check runs before delegation, so a missing version is rejected without
		// invoking the newer service. Partition, message and t are not required here and reach it
		// as null when absent.
		LegacyExternalReportUploadServiceUtils.requireVersionParameter(parameters);

		// Only body parts named report are forwarded, so the parameter fields merged above are not
		// treated as reports.
		return LegacyApiUtils.apiCallWithSuccess(DotNetEphemeralTraceUploadService.class, resourceContext,
				service -> service.uploadDotNetEphemeralTrace(
						UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")),
						parameters.get("version"), parameters.get("partition"), parameters.get("message"),
						filterBodyParts(multiPart, "report")),
				LegacyApiUtils.wrapNotFoundInBadRequest());
	}
}

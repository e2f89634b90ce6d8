/*
 * Takes serialized architecture editor data from a POSTed form field and returns it as an XML
 * attachment in UTF-8. The file is named after the architecture with ".architecture" appended. The
 * XML is rendered with the service's primary public id inside the streaming callback, which runs
 * while the response body is written.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Provides access to download architecture files from the architecture editor. */
@Path("api/projects/{project}/architectures/download")
public class ArchitectureEditorDownloadService extends ApiBase {

	public static final String ARCHITECTURE_FILE_FORMAT = "architecture";

	@POST
	@Operation(summary = "Download architecture", description = "Download the architecture definition as XML.", tags = "Architecture")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response download(
			@Parameter(description = "The architecture data.") @FormParam("architectureData") String architectureData)
			throws SolmeRioException {
		// Deserializing happens before the response is built, so malformed data fails with
		// SolmeRioException before any output is streamed.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.deserializeArchitectureDefinition(
				architectureData);

		// The writer wraps the response stream and is not closed here, so the flush is what pushes
		// the buffered XML out to the client.
		StreamingOutput streamingOutput = output -> {
			PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)));
			writer.print(ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo
					.getPrimaryPublicId()));
			writer.flush();
		};

		// The file name goes through quoteFileName, so names with spaces, quotes or backslashes
		// stay one header parameter.
		return Response.ok(streamingOutput, "application/xml")
				.header("Content-Disposition",
						"attachment; filename=" + quoteFileName(architecture.getName() + ".architecture"))
				.build();
	}

	/** Returns the given file name as a quoted string for use in a header parameter. */
	private static String quoteFileName(String fileName) {
		// Backslashes are escaped before quotes so that the backslashes added for quotes are not
		// doubled. For example, my"arch.architecture becomes "my\"arch.architecture".
		return "\"" + fileName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}

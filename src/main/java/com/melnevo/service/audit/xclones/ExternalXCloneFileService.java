/*
 * Returns the UTF-8 text of a file on the server's disk, named by the path segment of a GET
 * request. The text is wrapped as a token element with local preprocessing and no extended
 * resource types. Any IOException raised while reading is turned into a 404 response.
 */
package com.melnevo.service.audit.xclones;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * The path in the class annotation and the method's {path} segment together form the endpoint URL.
 */
@Path("api/audit/external-x-clones/file")
public class ExternalXCloneFileService extends ApiBase {

	/**
	 * Get file content
	 */
	@GET
	@Operation(summary = "Get external file content", description = "Retrieves the file content of a file from disk with local pre-processing.",
			tags = "Audit", responses = {
					@ApiResponse(responseCode = "404", description = "The file with the given path could not be found.")})
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("{path}")
	public TokenElementInfo getExternalFileWithPreprocessing(
			@Parameter(description = "The path to retrieve files for") @PathParam("path") String path) {
		try {

			// The path string is used exactly as received, so a relative path resolves against the
			// server process's working directory.
			File file = new File(path);
			// The whole file is read into memory at once before any preprocessing starts.
			String content = FileSystemUtils.readFileUTF8(file);

			// The language comes from ELanguage.fromPath, applied to the same path. The empty
			// EnumSet means no extended resource types are attached.
			return new FormattedTokenElementInfo(
					TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.fromPath(path), content),
					EnumSet.noneOf(EExtendedResourceType.class));

		} catch (IOException e) {
			// Every read failure, not only a missing file, becomes a 404. The I/O message is
			// appended and the original exception is kept as the cause.
			throw new NotFoundException("File not found: " + path + ": " + e.getMessage(), e);
		}
	}

}

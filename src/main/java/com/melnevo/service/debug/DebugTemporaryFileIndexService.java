/*
 * Lists, downloads and deletes files held in the global temporary file index. Download and delete
 * both first check that the named file exists, answering 404 with the name if it does not.
 * Download does not read the file inside the request method. It returns a streaming body that
 * opens and copies the file when the response is written.
 */
package com.melnevo.service.debug;

import com.melnevo.index.backup.TemporaryFileIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Services for listing and accessing temporary files.
 */
@Path("api/debug/temporary-files")
@ServiceType(EServiceType.DEBUG)
public class DebugTemporaryFileIndexService extends ApiBase {

	/** Lists all temporary files. */
	@GET
	@Operation(summary = "Lists all stored temporary files", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<TemporaryFileIndex.TemporaryFileDescriptor> listTemporaryFiles()
			throws StorageException {
		// Returns the index's descriptors as is, leaving their serialization to the framework.
		return openGlobalIndex(TemporaryFileIndex.class).listFiles();
	}

	/** Returns the temporary file with the given name. */
	@GET
	@Path("{fileName}")
	@Operation(summary = "Downloads the provided temporary file", tags = {
			"Debugging" })
	@ApiResponse(responseCode = "404",
			description = "No temporary file found for the given name")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response downloadTemporaryFile(
			@PathParam("fileName") String fileName)
			throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(
				TemporaryFileIndex.class);
		// The existence check must run here, inside the method, because the body below runs only
		// after the method returns; at that point a 404 could no longer be sent.
		checkFileExists(fileName, fileIndex);
		StreamingOutput streamingOutput = output -> {
			// try-with-resources closes the index's input stream after copying, even when copying
			// to the client fails midway.
			try (InputStream in = fileIndex.readFile(fileName)) {
				FileSystemUtils.copy(in, output);
			}
		};
		// The requested name doubles as the download file name, and the content is always sent as
		// a generic octet stream.
		return ResponseUtils.getFileDownloadResponse(streamingOutput,
				MediaType.APPLICATION_OCTET_STREAM_TYPE, fileName);
	}

	/** Deletes a temporary file. */
	@DELETE
	@Path("{fileName}")
	@Operation(summary = "Deletes the provided temporary file", tags = {
			"Debugging" })
	@ApiResponse(responseCode = "404",
			description = "No temporary file found for the given name")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteTemporaryFile(@PathParam("fileName") String fileName)
			throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(
				TemporaryFileIndex.class);
		// Checking first turns an unknown name into a 404 instead of passing it to deleteFile.
		checkFileExists(fileName, fileIndex);
		fileIndex.deleteFile(fileName);
	}

	/**
	 * Shared by download and delete so both report a missing file the same way.
	 */
	private static void checkFileExists(String fileName, TemporaryFileIndex fileIndex)
			throws StorageException {
		if (!fileIndex.fileExists(fileName)) {
			throw new NotFoundException("Unknown file: " + fileName);
		}
	}

}

/*
 * Serves two administrator-only downloads of the files recorded in a project's content index at a
 * chosen commit: one ZIP with each file's text, and one CSV listing the file paths. Both endpoints
 * first call determineFilePaths, which turns the requested uniform path into a list of
 * content-index keys. For architecture paths, the keys come from the architecture mapping index;
 * for other paths, they are the keys that share the path prefix. Each archive or text is built
 * fully in memory and returned as a single download response.
 */
package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides endpoints to download all files recorded for a project.
 */
@Path("api/projects/{project}/project-files")
public class ProjectFilesService extends ApiBase {

	/** Creates an API download response for a ZIP containing all files of a project. */
	@GET
	@Path("snapshot.zip")
	@Operation(summary = "Get all project files", description = "Retrieves all files of a project as a ZIP file.", tags = "Audit")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getAllProjectFiles(
			@Parameter(description = "Uniform path to retrieve files for", allowEmptyValue = true, required = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Opened at the same history option as determineFilePaths, so the paths listed and the
		// texts read come from the same commit.
		HistoryAccessOption option = determineHistoryOption(commit);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", option);

		List<String> filePaths = determineFilePaths(uniformPath, commit);
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(outputStream)) {
			// Zip64 extensions are written for every entry, so neither large entries nor many
			// entries exceed the classic ZIP limits.
			zipOutputStream.setUseZip64(Zip64Mode.Always);
			for (String filePath : filePaths) {
				// Each path from determineFilePaths is used directly as the index key and as the
				// entry name, so the archive mirrors the project's path structure.
				TokenElementInfo element = contentIndex.getValue(filePath);
				ZipArchiveEntry zipEntry = new ZipArchiveEntry(filePath);
				zipOutputStream.putArchiveEntry(zipEntry);
				zipOutputStream.write(element.getText().getBytes());
				zipOutputStream.closeArchiveEntry();
			}
			// Closing here writes the ZIP central directory into the byte buffer; reading the
			// bytes before this would give an incomplete archive.
			zipOutputStream.close();
			// The download name is the project's primary public id followed by "_all_files.zip".
			return ResponseUtils.getFileDownloadResponse(outputStream.toByteArray(), MoreMediaTypes.ZIP_TYPE,
					serviceInfo.getPrimaryPublicId() + "_" + "all_files.zip");
		} catch (IOException e) {
			// Any write failure becomes an HTTP 500 instead of a checked exception.
			throw new InternalServerErrorException("Could not create zip file for download", e);
		}
	}

	/** Creates an API download response for a CSV containing all file paths of a project. */
	@GET
	@Path("file-paths.csv")
	@Operation(summary = "Get all project file paths", description = "Retrieves all files paths of a project as a CSV file.", tags = "Audit")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getAllProjectFilePaths(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Uses the same path selection as the ZIP endpoint, so the CSV lists exactly the entries
		// the ZIP would contain.
		List<String> filePaths = determineFilePaths(uniformPath, commit);

		try (StringWriter stringWriter = new StringWriter();
				BufferedWriter bufferedWriter = new BufferedWriter(stringWriter)) {
			for (String filePath : filePaths) {
				bufferedWriter.write(filePath);
				bufferedWriter.newLine();
			}
			// Flushes the buffered lines into the StringWriter; without this, toString could miss
			// the last buffered paths.
			bufferedWriter.close();
			// One path per line, with no header row and no quoting.
			return ResponseUtils.getFileDownloadResponse(stringWriter.toString(), MoreMediaTypes.TEXT_CSV_TYPE,
					serviceInfo.getPrimaryPublicId() + "_" + "all_file_paths.csv");
		} catch (IOException exception) {
			// Write failures are reported as HTTP 500.
			throw new InternalServerErrorException(exception);
		}
	}

	/**
	 * Returns the content-index keys under the given path at the commit; an empty path selects
	 * every key in the index.
	 */
	private List<String> determineFilePaths(UniformPath path, UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption option = determineHistoryOption(commit);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", option);
		String uniformPath = path.toString();
		if (!uniformPath.isEmpty()) {
			// The slash stops a folder from matching sibling names: "src" becomes "src/", so
			// "srcgen/A.java" no longer matches.
			uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
		}

		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// Architecture paths are resolved to their leaf source paths, which are sorted so the
			// output order is stable.
			return CollectionUtils.sort(
					ArchitectureMetricsUtils.getLeafPaths(
							openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, option), uniformPath));
		} else {
			// Plain prefix lookup on the content index.
			return contentIndex.getKeysStartingWith(uniformPath);
		}
	}
}

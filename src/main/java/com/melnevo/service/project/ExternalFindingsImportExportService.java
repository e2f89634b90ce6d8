package com.melnevo.service.project;

import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service for importing/exporting external findings schemas.
 */
@Path("api/external-findings")
public class ExternalFindingsImportExportService extends ApiBase {

	/**
	 * File name the export download is offered under.
	 */
	public static final String FINDINGS_ZIP_FILE_NAME = "custom-findings-descriptions.zip";

	/**
	 * Returns all the described types referenced by the {@code group} or all
	 * described types, if group is empty, as a zip archive.
	 *
	 * @see #saveFindingsAndMelnevoVersionToZipStream(ExternalFindingsGroupDescriptionIndex,
	 * String, OutputStream)
	 */
	@GET
	@Path("export")
	@Operation(
			summary = "Export external findings",
			description = "Downloads external findings groups and descriptions as a zip archive",
			tags = "Findings", responses = @ApiResponse(
			responseCode = "400",
			description = "The specified group could not be found.")
	)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	public Response exportExternalFindings(@Parameter(description = "The group to export, if specified")
										   @QueryParam("group-name") String group) throws IOException, StorageException {
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// The whole archive is built in memory before the response exists, so an unknown group
		// fails with 400 before any byte is sent.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		saveFindingsAndMelnevoVersionToZipStream(index, group, outputStream);
		return ResponseUtils.getFileDownloadResponse(outputStream.toByteArray(), MoreMediaTypes.ZIP_TYPE,
				FINDINGS_ZIP_FILE_NAME);
	}

	/**
	 * Imports external findings descriptions and groups from an uploaded zip
	 * archive.
	 */
	@POST
	@Path("import")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(
			summary = "Import external findings",
			description = "Uploads external findings groups and/or descriptions put from a zip archive",
			tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "400", description = "Provided finding groups and/or descriptions not consistent."),
					@ApiResponse(responseCode = "500", description = "The server could not read from input.")
			})
	public void importExternalFindings(
			@Parameter(schema = @Schema(type = "string", format = "binary"))
			@FormDataParam("external-findings")
			FormDataBodyPart externalFindings
	) throws IOException, StorageException {
		// A part that cannot be read as a stream is reported as a server error (500), not as bad
		// input.
		InputStream inputStream = externalFindings.getValueAs(InputStream.class);
		if (inputStream == null) {
			throw new InternalServerErrorException("Could not read from input.");
		}
		// The raw stream is wrapped so that mark and reset below work. With a mark limit of
		// Integer.MAX_VALUE, the whole upload may be held in memory.
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		String customDescriptionsFileName = BackupReader.getExternalFindingDescriptionsPath(EAnalysisTool.CUSTOM);
		String customGroupsFileName = BackupReader.getExternalFindingGroupsPath(EAnalysisTool.CUSTOM);

		// The archive is read twice, once per entry, so the stream is rewound in between
		bufferedInputStream.mark(Integer.MAX_VALUE);
		// Descriptions are stored before groups. If the groups entry is missing or malformed, the
		// descriptions already stored remain in the index.
		saveDescriptions(
				ZipFileUtils.extractEntryAsString(
						new ZipArchiveInputStream(bufferedInputStream),
						customDescriptionsFileName
				),
				index
		);
		// This rewinds to the start of the upload. A fresh ZipArchiveInputStream is needed because
		// the first one has consumed the data.
		bufferedInputStream.reset();
		saveGroups(
				ZipFileUtils.extractEntryAsString(
						new ZipArchiveInputStream(bufferedInputStream),
						customGroupsFileName
				),
				index
		);
	}

	/**
	 * Saves all the described types referenced by the {@code group} or all
	 * described types, if group is empty.
	 *
	 * @param index        index used to fetch the descriptions.
	 * @param group        name of the group.
	 * @param outputStream stream to which json of the types is saved, as a ZIP file.
	 * @throws IOException          if the json could not be written to the stream.
	 * @throws StorageException     if the descriptions could not be fetched from the index.
	 * @throws BadRequestException  if the group is not empty and could not be found.
	 */
	private static void saveFindingsAndMelnevoVersionToZipStream(ExternalFindingsGroupDescriptionIndex index,
																   String group, OutputStream outputStream)
			throws IOException, StorageException, BadRequestException {
		// Entries are written in a fixed order: groups first, then descriptions, then version
		// entries.
		ZipArchiveOutputStream findingsZipOutputStream = new ZipArchiveOutputStream(outputStream);
		String customGroupsFileName = BackupReader.getExternalFindingGroupsPath(EAnalysisTool.CUSTOM);
		// An unknown group throws BadRequestException here, before any entry is written.
		List<ExternalAnalysisGroup> groups = getGroups(group, index);
		BackupWriter.writeByteArrayToZipFile(
				findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(groups)),
				customGroupsFileName
		);

		// With an empty group name, all custom descriptions are exported. Otherwise only those
		// whose type id fully matches the group's mapping regex are exported, because matches()
		// needs the whole string to match. For example, mapping "foo\..*" keeps "foo.bar" but
		// drops "x.foo.bar".
		Predicate<ExternalFindingsDescription> filter = x -> true;
		if (!StringUtils.isEmpty(group)) {
			// Index 0 always exists here, because getGroups returns a one-element list for a
			// non-empty name.
			Pattern pattern = Pattern.compile(groups.get(0).getMapping());
			filter = description -> pattern.matcher(description.getTypeId()).matches();
		}
		String customDescriptionsFileName = BackupReader.getExternalFindingDescriptionsPath(EAnalysisTool.CUSTOM);
		BackupWriter.writeByteArrayToZipFile(
				findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(
						CollectionUtils.filter(
								index.getDescriptions(EAnalysisTool.CUSTOM),
								filter
						)
				)),
				customDescriptionsFileName
		);
		// Version entries are added so the archive records the server version that produced it.
		BackupWriter.writeVersionEntries(findingsZipOutputStream);
		// Closing writes the zip central directory. The caller reads the bytes only after this, so
		// the archive is complete by then.
		findingsZipOutputStream.close();
	}

	/**
	 * @return returns a group for a name if not empty, otherwise all
	 *         groups.
	 * @throws BadRequestException if the group is not empty and could not be found.
	 */
	private static List<ExternalAnalysisGroup> getGroups(String group,
														 ExternalFindingsGroupDescriptionIndex index)
			throws StorageException, BadRequestException {
		// An empty group name selects every custom group.
		if (StringUtils.isEmpty(group)) {
			return index.getGroups(EAnalysisTool.CUSTOM);
		}
		ExternalAnalysisGroup groupObject = index.getGroup(group, EAnalysisTool.CUSTOM);
		if (groupObject == null) {
			throw new BadRequestException("Group " + group + " not found!");
		}
		// Exactly one element; the description filter in the caller relies on this.
		return Collections.singletonList(groupObject);
	}

	/**
	 * Saves external findings descriptions to a global index.
	 *
	 * @param findingsJson JSON to be deserialized as {@link ExternalFindingsDescription}s.
	 * @param index        {@link ExternalFindingsGroupDescriptionIndex} belonging to the global storage.
	 * @throws IOException          if the descriptions could not be stored in the index.
	 * @throws StorageException     if the descriptions could not be stored in the index.
	 * @throws BadRequestException  if the JSON made an invalid representation of the {@link ExternalFindingsDescription}.
	 */
	private static void saveDescriptions(String findingsJson, ExternalFindingsGroupDescriptionIndex index)
			throws IOException, StorageException, BadRequestException {
		try {
			// Only JSON problems become 400. Storage failures propagate unchanged.
			ExternalFindingsDescription[] descriptions =
					JsonUtils.deserializeFromJson(findingsJson, ExternalFindingsDescription[].class);
			index.storeDescriptions(Arrays.asList(descriptions), EAnalysisTool.CUSTOM);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Could not deserialize from json.", e);
		}
	}

	/**
	 * Stores external findings groups to a global index.
	 *
	 * @param findingsJson JSON to be deserialized as {@link ExternalAnalysisGroup}s.
	 * @param index        {@link ExternalFindingsGroupDescriptionIndex} belonging to the global storage.
	 * @throws IOException          if the groups could not be stored in the index.
	 * @throws StorageException     if the groups could not be stored in the index.
	 * @throws BadRequestException  if the JSON made an invalid representation of the {@link ExternalAnalysisGroup}.
	 */
	private void saveGroups(String findingsJson, ExternalFindingsGroupDescriptionIndex index) throws IOException,
			StorageException, BadRequestException {
		try {
			// Only JSON problems become 400. Storage failures propagate unchanged.
			ExternalAnalysisGroup[] groups =
					JsonUtils.deserializeFromJson(findingsJson, ExternalAnalysisGroup[].class);
			index.storeGroups(Arrays.asList(groups), EAnalysisTool.CUSTOM);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Could not deserialize from json.", e);
		}
	}
}

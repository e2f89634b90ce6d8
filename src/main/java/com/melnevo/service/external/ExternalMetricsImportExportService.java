/*
 * Exports the global external metric descriptions as a ZIP download and imports them back from a
 * multipart upload. Export serializes every description in the global
 * ExternalMetricsDescriptionIndex to JSON under one fixed archive path and adds version entries.
 * Import reads that same path and drops entries that already exist unchanged. Only if anything
 * remains does it validate the rest and write it to the index. Both endpoints require the global
 * permission to edit the external metrics schema.
 */
package com.melnevo.service.external;

import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service to export/import external metric descriptions as ZIP file.
 */
@Path("api/external-metrics")
@ServiceType(EServiceType.WEB_UI)
public class ExternalMetricsImportExportService extends ApiBase {

	/**
	 * Form field name from which the import endpoint reads the uploaded ZIP.
	 */
	public static final String METRICS_FILE_INPUT_PARAMETER = "metrics-descriptions-import-file";
	/**
	 * Base name of the download; the export appends ".zip".
	 */
	private static final String EXPORT_FILE_NAME = "custom-metric-descriptions";

	/**
	 * Builds the whole archive in memory and returns its bytes as a downloadable asset. The
	 * archive is finished inside the helper, so the byte array read afterwards is a complete ZIP.
	 */
	@GET
	@Path("export")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	@Operation(
			summary = "Downloads external metrics",
			description = "Downloads external metrics as a ZIP file.",
			tags = "External Metrics"
	)
	public Response exportExternalMetrics() throws IOException, SolmeRioException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			saveMetricsAndMelnevoVersionToZipStream(outputStream);
			return ResponseUtils.getResponseForAsset(EXPORT_FILE_NAME + ".zip", outputStream.toByteArray());
		}
	}

	/** Import external metrics as zip. */
	@POST
	@Path("import")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	@Operation(
			summary = "Imports external metrics",
			description = "Imports external metrics as a ZIP file.",
			tags = "External Metrics"
	)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importExternalMetrics(@FormDataParam(METRICS_FILE_INPUT_PARAMETER) FormDataBodyPart externalMetrics)
			throws StorageException, IOException, JsonSerializationException {
		ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex = openGlobalIndex(
				ExternalMetricsDescriptionIndex.class);
		List<MetricSchemaChangeEntry> schemaEntries = extractMetricDescriptions(externalMetrics);
		// Dropping unchanged entries first means re-importing an unmodified export leaves the list
		// empty, and then nothing is validated or written.
		removeAlreadyExistingMetricEntries(schemaEntries, externalMetricsDescriptionIndex);

		if (!schemaEntries.isEmpty()) {
			validateAndUpdateMetrics(externalMetricsDescriptionIndex, schemaEntries);
		}
	}

	/**
	 * Closing the zip stream at the end writes the archive's central directory, which must happen
	 * before the caller reads the bytes. It also closes the passed ByteArrayOutputStream, which
	 * leaves its buffer readable.
	 */
	private void saveMetricsAndMelnevoVersionToZipStream(OutputStream outputStream)
			throws SolmeRioException, IOException {
		ZipArchiveOutputStream findingsZipOutputStream = new ZipArchiveOutputStream(outputStream);
		// Serializes every stored description as one JSON array, the same shape the import
		// deserializes into MetricSchemaChangeEntry[].
		byte[] metricsAsBytes = StringUtils.stringToBytes(
				JsonUtils.serializeToJSON(
						openGlobalIndex(ExternalMetricsDescriptionIndex.class).getAllMetrics()
				)
		);
		// This entry path must match the one the import extracts, or an exported file cannot be
		// imported again.
		BackupWriter.writeByteArrayToZipFile(
				findingsZipOutputStream,
				metricsAsBytes,
				"custom-external-metrics/metric-entries.json"
		);
		BackupWriter.writeVersionEntries(findingsZipOutputStream);

		findingsZipOutputStream.close();
	}

	private static List<MetricSchemaChangeEntry> extractMetricDescriptions(FormDataBodyPart externalMetrics)
			throws IOException, JsonSerializationException {
		InputStream inputStream = externalMetrics.getValueAs(InputStream.class);
		String metricsJson = ZipFileUtils.extractEntryAsString(new ZipArchiveInputStream(inputStream),
				"custom-external-metrics/metric-entries.json");

		// Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the later
		// removeIf would throw UnsupportedOperationException as soon as it removed anything.
		return new ArrayList<>(
				Arrays.asList(
						JsonUtils.deserializeFromJson(
								metricsJson,
								MetricSchemaChangeEntry[].class
						)
				)
		);
	}

	/**
	 * An incoming entry is dropped only when a stored entry has the same metric ID, an equal
	 * analysis group and an equal metric directory entry. A known ID with either field different
	 * stays in the list for validation and writing.
	 */
	private static void removeAlreadyExistingMetricEntries(List<MetricSchemaChangeEntry> schemaEntries,
														   ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
			throws StorageException {
		// Collectors.toMap throws IllegalStateException if two stored entries share a metric ID.
		Map<String, MetricSchemaChangeEntry> allExistingExternalMetricsById =
				externalMetricsDescriptionIndex.getAllMetrics().stream()
						.collect(Collectors.toMap(
								MetricSchemaChangeEntry::getMetricId,
								x -> x
						));

		schemaEntries.removeIf(entry -> {
			MetricSchemaChangeEntry existing = allExistingExternalMetricsById.get(entry.getMetricId());
			return existing != null && entry.getAnalysisGroup().equals(existing.getAnalysisGroup()) &&
					entry.getMetricDirectoryEntry().equals(existing.getMetricDirectoryEntry());
		});
	}

	/**
	 * Identifier validation runs before putMetrics, so an entry with an invalid identifier rejects
	 * the request with a BadRequestException before anything is stored. An ID already in use only
	 * logs a warning and does not stop the import.
	 */
	private void validateAndUpdateMetrics(ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex,
										  List<MetricSchemaChangeEntry> schemaEntries) throws StorageException {
		ExternalMetricsServiceUtils.validateIdentifiersInMetricSchemaEntries(schemaEntries);
		ExternalMetricsServiceUtils.warnIfMetricSchemaEntryIdAlreadyInUse(schemaEntries, getGlobalStorageSystem());
		CustomExternalMetricsConfiguration.validateCustomExternalMetrics(
				schemaEntries,
				externalMetricsDescriptionIndex
		);

		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
	}
}

/*
 * Defines the formats in which a list of issues with test gap data can be exported. Each constant
 * supplies its own createPayload: CSV builds a single text document, while JSON returns a list of
 * maps for the response layer to serialize. createIssuesExportDownload is shared by both and wraps
 * the payload into a file-download response using the constant's MIME type and extension, naming
 * the file after the project, e.g. "issues-<project>.csv".
 */
package com.melnevo.service.issues;

import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.service.testgap.TgaSummary;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * All supported formats for issues export.
 */
@ExportToTypeScript
public enum EIssuesExportFormat {

	/** Comma-separated values. */
	CSV(EMimeType.CSV, "csv") {
		// Writes a header row and then one row per issue, with the seven values in the same order
		// as the header columns.
		@Override
		public String createPayload(List<MelnevoIssueWithTgaInfo> issues, String baseUrl, PublicProjectId projectId) {
			StringBuilder builder = new StringBuilder();

			// create columns header
			List<Object> columns = new ArrayList<>(
					Arrays.asList("Issue ID", "Subject", "Status", "Assignee", "# Changes", "Test Gap", "# Test Gaps"));

			writeCsvRow(builder, columns);

			// one row per issue
			for (MelnevoIssueWithTgaInfo issue : issues) {
				TgaSummary tgaSummary = issue.getTgaSummary();
				int numberOfChanges = tgaSummary.getNumberOfChangedMethods();
				// An issue with no changed methods gets NaN instead of the summary's ratio, so no
				// ratio is reported when nothing changed.
				double testGapRatio = numberOfChanges == 0 ? Double.NaN : tgaSummary.getTestGapRatio();
				List<Object> row = new ArrayList<>(Arrays.asList(issue.getIdAsString(), issue.getSubject(),
						issue.getStatus(), issue.getAssignee(), numberOfChanges, testGapRatio,
						tgaSummary.getNumberOfTestGaps()));

				writeCsvRow(builder, row);
			}

			return builder.toString();
		}

		// Every value is wrapped in double quotes with inner quotes doubled, so a subject of say
		// "hi" becomes "say ""hi""". Each field, the last included, is followed by a semicolon,
		// and a null value is written as the text null by String.valueOf.
		private static void writeCsvRow(StringBuilder builder, List<Object> entries) {
			for (Object entry : entries) {
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				builder.append('"').append(escapedValue).append('"').append(';');
			}

			builder.append("\n");
		}
	},

	/** Json object. */
	JSON(EMimeType.JSON, "json") {
		// Uses the same keys as the CSV header and the same NaN rule for the ratio; since each
		// issue is a HashMap, key order in the output is not fixed.
		@Override
		public List<Map<String, Object>> createPayload(List<MelnevoIssueWithTgaInfo> issues, String baseUrl,
				PublicProjectId projectId) {
			List<Map<String, Object>> issuesExport = new ArrayList<>();
			for (MelnevoIssueWithTgaInfo issue : issues) {
				Map<String, Object> exportedIssue = new HashMap<>();
				exportedIssue.put("Issue ID", issue.getIdAsString());
				exportedIssue.put("Subject", issue.getSubject());
				exportedIssue.put("Status", issue.getStatus());
				exportedIssue.put("Assignee", issue.getAssignee());

				int numberOfChanges = issue.getTgaSummary().getNumberOfChangedMethods();
				double testGapRatio = numberOfChanges == 0 ? Double.NaN : issue.getTgaSummary().getTestGapRatio();
				exportedIssue.put("# Changes", numberOfChanges);
				exportedIssue.put("Test Gap", testGapRatio);
				exportedIssue.put("# Test Gaps", issue.getTgaSummary().getNumberOfTestGaps());
				issuesExport.add(exportedIssue);
			}
			return issuesExport;
		}
	};

	/** Mime type of the exported file. */
	private final EMimeType mimeType;

	/** Extension of the downloaded file. */
	private final String downloadExtension;

	EIssuesExportFormat(EMimeType mime, String downloadExtension) {
		mimeType = mime;
		this.downloadExtension = downloadExtension;
	}

	/** Creates response to be returned by the service. */
	public abstract Object createPayload(List<MelnevoIssueWithTgaInfo> issues, String baseUrl,
			PublicProjectId projectId);

	/** Creates response which should be downloaded by user. */
	public Response createIssuesExportDownload(List<MelnevoIssueWithTgaInfo> issues, String baseUrl,
			PublicProjectId projectId) {
		// A null base URL is replaced by a fixed local default before it is handed to
		// createPayload.
		if (baseUrl == null) {
			baseUrl = "https://localhost:8080/";
		}
		// The payload object is passed as it is, so CSV yields a text body and JSON a list of
		// maps.
		return ResponseUtils.getFileDownloadResponse(createPayload(issues, baseUrl, projectId),
				MediaType.valueOf(mimeType.getType()), "issues-" + projectId + "." + downloadExtension);
	}
}

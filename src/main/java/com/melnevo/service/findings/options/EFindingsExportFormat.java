package com.melnevo.service.findings.options;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** The formats findings can be exported in. */
@ExportToTypeScript
public enum EFindingsExportFormat {

	/** Comma-separated values, one finding a row. */
	CSV(EMimeType.CSV, "csv") {
		@Override
		public Object createPayload(List<Map<String, Object>> rows) {
			StringBuilder builder = new StringBuilder();
			if (rows.isEmpty()) {
				writeCsvRow(builder, new ArrayList<>(COLUMNS));
				return builder.toString();
			}
			writeCsvRow(builder, new ArrayList<>(rows.get(0).keySet()));
			for (Map<String, Object> row : rows) {
				writeCsvRow(builder, new ArrayList<>(row.values()));
			}
			return builder.toString();
		}

		/** Quotes every value (doubling inner quotes) and ends every field with ';'. */
		private static void writeCsvRow(StringBuilder builder, List<Object> entries) {
			for (Object entry : entries) {
				String value = entry == null ? "" : String.valueOf(entry);
				builder.append('"').append(value.replace("\"", "\"\"")).append('"').append(';');
			}
			builder.append("\n");
		}
	},

	/** A JSON list with one object a finding. */
	JSON(EMimeType.JSON, "json") {
		@Override
		public Object createPayload(List<Map<String, Object>> rows) {
			return rows;
		}
	};

	/** The exported properties of a finding. */
	private static final List<String> COLUMNS = List.of("ID", "Category", "Group", "Message", "Location",
			"Assessment", "Flagged", "Flagging Rationale", "Link");

	/** Mime type of the exported file. */
	private final EMimeType mimeType;

	/** Extension of the downloaded file. */
	private final String downloadExtension;

	EFindingsExportFormat(EMimeType mimeType, String downloadExtension) {
		this.mimeType = mimeType;
		this.downloadExtension = downloadExtension;
	}

	/** Creates the payload from the rows (one a finding, property name to value). */
	public abstract Object createPayload(List<Map<String, Object>> rows);

	/**
	 * Creates the download of the findings with their blacklisting (infos of blacklisted findings; others may be
	 * missing or null).
	 */
	public Response createFindingsExportDownload(List<TrackedFinding> findings,
			List<FindingBlacklistInfo> blacklistInfos, String baseUrl, PublicProjectId projectId) {
		if (baseUrl == null) {
			baseUrl = "https://localhost:8080/";
		}
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		Map<String, FindingBlacklistInfo> infosById = new HashMap<>();
		for (FindingBlacklistInfo info : blacklistInfos) {
			if (info != null) {
				infosById.put(info.getFindingId(), info);
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			FindingBlacklistInfo info = infosById.get(finding.getId());
			Map<String, Object> row = new LinkedHashMap<>();
			row.put(COLUMNS.get(0), finding.getId());
			row.put(COLUMNS.get(1), finding.getCategoryName());
			row.put(COLUMNS.get(2), finding.getGroupName());
			row.put(COLUMNS.get(3), finding.getMessage());
			row.put(COLUMNS.get(4), finding.getLocation().toLocationString());
			row.put(COLUMNS.get(5), finding.getAssessment());
			row.put(COLUMNS.get(6), info == null ? "" : info.getType().getReadableName());
			row.put(COLUMNS.get(7), info == null ? "" : StringUtils.emptyIfNull(info.getRationale()));
			row.put(COLUMNS.get(8), baseUrl + "api/projects/" + projectId + "/findings/" + finding.getId());
			rows.add(row);
		}
		return ResponseUtils.getFileDownloadResponse(createPayload(rows), MediaType.valueOf(mimeType.getType()),
				"findings-" + projectId + "." + downloadExtension);
	}
}

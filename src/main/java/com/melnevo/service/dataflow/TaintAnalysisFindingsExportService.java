/*
 * Builds a semicolon-separated CSV download of the findings stored in one partition of the
 * project's findings index, opened at the commit given by the "t" query parameter. The request
 * flag selects one of two tables: taint paths with source, sink, rule and path statistics, or
 * findings from the failed method taint graph generation partition. Both tables walk the
 * partition's per-path finding lists, look up each finding's tracked ID in the tracked findings
 * index opened at the same history option, and write one escaped row per finding. Each header
 * writer lists its columns in the same order as its row writer, so the two must change together.
 */
package com.melnevo.service.dataflow;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Optional;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to export the findings of the taint analysis to a CSV table.
 */
@ServiceType(EServiceType.DEBUG)
@Path("api/projects/{project}/debug/taint-analysis-findings-export.csv")
public class TaintAnalysisFindingsExportService extends ApiBase {

	/**
	 * Semicolon rather than comma separates the columns of every header and row; escapeCsvField
	 * quotes any field that contains it.
	 */
	private static final char CSV_SEPARATOR_CHAR = ';';
	/**
	 * Partition read by the default taint table; the filtered methods table reads its own
	 * partition, named inline.
	 */
	private static final String TAINT_ANALYSIS_FINDINGS_PARTITION = "datataint-findings";

	/** GET service returning the findings table */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get taint analysis findings",
			description = "Exports findings of the taint analysis as a CSV table.")
	public Response getTaintFindingsCsv(
			@Parameter(description = "Whether the findings for filtered methods should be exported "
							+ "(if true, normal taint findings will not be exported). " + "Defaults to false.")
			@QueryParam("export-filtered-methods") boolean exportFilteredMethods,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, "
					+ "followed by a colon.")
			@QueryParam("t")
			UnresolvedCommitDescriptor commit
	) throws StorageException, IOException {
		// Both indices use the same history option, so the tracked IDs found for a finding belong
		// to the same point in history as the finding itself.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyOption);
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);

		// The whole table is built in memory, and the string is taken inside the try block, before
		// the writers are closed.
		try (StringWriter stringWriter = new StringWriter();
			 PrintWriter writer = new PrintWriter(stringWriter)
		) {
			// Exactly one table is written per request: with the flag set, the normal taint
			// findings are left out entirely.
			if (exportFilteredMethods) {
				writeFilteredMethodsFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			} else {
				writeTaintFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			}
			return ResponseUtils.getFileDownloadResponse(stringWriter.toString(), MoreMediaTypes.TEXT_CSV_TYPE,
					"taint-analysis-findings-export.csv"
			);
		}
	}

	private static void writeFilteredMethodsFindingsTable(FindingsIndex findingsIndex,
														  TrackedFindingsIndex trackedFindingsIndex,
														  PrintWriter writer
	) throws StorageException {
		writeFilteredMethodFindingsHeader(writer);
		// Each entry pairs a uniform path with the list of findings stored for it.
		PairList<String, ArrayList<IndexFinding>> findingsIndexEntries = findingsIndex.getFindingsInPartition(
				"FailedMethodTaintGraphGenerationFindings");

		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			// Paths with a null or empty finding list produce no rows.
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}

			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				// The tracked findings index is queried once per finding, not once per path.
				String findingId = getFindingId(finding, trackedFindingsIndex);
				writeFilteredMethodFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	private static void writeFilteredMethodFinding(String uniformPath, IndexFinding finding, String findingId,
												   PrintWriter writer
	) {
		// Column order must match writeFilteredMethodFindingsHeader: uniform path, location, type,
		// message, finding ID.
		writer.append(escapeCsvField(uniformPath));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getTypeId()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(findingId));

		// Rows end with a bare line feed, like the header line.
		writer.append('\n');
	}

	private static void writeFilteredMethodFindingsHeader(PrintWriter writer) {
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("location");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("type");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingId");

		writer.append('\n');
	}

	private static void writeTaintFindingsTable(FindingsIndex findingsIndex,
												TrackedFindingsIndex trackedFindingsIndex,
												PrintWriter writer
	) throws StorageException {
		writeTaintAnalysisFindingsHeader(writer);
		PairList<String, ArrayList<IndexFinding>> findingsIndexEntries =
				findingsIndex.getFindingsInPartition(TAINT_ANALYSIS_FINDINGS_PARTITION);

		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}
			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				String findingId = getFindingId(finding, trackedFindingsIndex);
				// The partition entry's path, not the finding's own location path, fills the first
				// column.
				writeTaintAnalysisFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	private static String getFindingId(IndexFinding finding, TrackedFindingsIndex trackedFindingsIndex)
			throws StorageException {
		// Tracked findings are looked up under the file of the finding's own location rather than
		// under the partition entry's path.
		ArrayList<TrackedFinding> findingsInFile =
				trackedFindingsIndex.getValue(finding.getLocation().getUniformPath());

		// A tracked finding matches when both its location string and its message equal the
		// finding's; if several match, the first in the list wins.
		Optional<TrackedFinding> optionalTrackedFinding = findingsInFile.stream()
				.filter(trackedFinding -> trackedFinding.getLocationString().equals(finding.getLocationString())
						&& trackedFinding.getMessage().equals(finding.getMessage()))
				.findFirst();
		if (optionalTrackedFinding.isPresent()) {
			return optionalTrackedFinding.get().getId();
		}
		// With no match, the ID column holds the literal "unknown" instead of staying empty.
		return "unknown";
	}

	private static void writeTaintAnalysisFinding(String uniformPath, IndexFinding finding, String findingId,
												  PrintWriter writer
	) {
		// The first statement path element is taken as the source, so the path must contain at
		// least one element.
		StatementPathElement source = finding.getStatementPath().get(0);
		// getAny picks one of the sinks that TaintAnalysisUtils reports for the path; which one,
		// when there are several, is not fixed by this code.
		StatementPathElement sink =
				CollectionUtils.getAny(TaintAnalysisUtils.getSinks(finding.getStatementPath()));
		// A finding without a "Rule name" property gets "No Rule"; any other value is written
		// through its toString.
		String findingRuleName = finding.getProperties().getOrDefault("Rule name", "No Rule").toString();

		writer.append(escapeCsvField(uniformPath));
		writer.append(CSV_SEPARATOR_CHAR);

		// Source
		writer.append(escapeCsvField(source.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(source.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);

		// Sink
		writer.append(escapeCsvField(sink.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(sink.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getCategoryName()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(findingRuleName));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);

		// pathNodes counts every path element, including repeated steps in the same file.
		writer.append(escapeCsvField(String.valueOf(finding.getStatementPath().size())));
		writer.append(CSV_SEPARATOR_CHAR);

		// involvedFiles counts the distinct uniform paths along the path; for elements in files A,
		// B, A, C the two columns read 4 and 3.
		writer.append(
				escapeCsvField(String.valueOf(finding.getStatementPath().stream()
						.map(pathElement -> pathElement.getLocation().getUniformPath())
						.distinct()
						.count())));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(findingId));

		writer.append('\n');
	}

	/**
	 * Column order must match writeTaintAnalysisFinding field for field: eleven columns, with a
	 * separator after all but the last.
	 */
	private static void writeTaintAnalysisFindingsHeader(PrintWriter writer) {
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sourceLocation");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sourceDescription");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sinkLocation");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sinkDescription");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingCategory");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingRule");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("pathNodes");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("involvedFiles");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingId");

		writer.append('\n');
	}

	/**
	 * Doubles quotes and quotes the field if it contains {@link #CSV_SEPARATOR_CHAR}, quotes or line breaks.
	 */
	private static String escapeCsvField(String field) {
		// Quotes are doubled before the check, so any field that had a quote still contains one
		// and is always wrapped; for example a;"b becomes "a;""b", while plain text passes through
		// unchanged.
		String newField = field.replaceAll("\"", "\"\"");
		if (StringUtils.containsOneOf(newField, String.valueOf(CSV_SEPARATOR_CHAR), "\n", "\"")) {
			return "\"" + newField + "\"";
		}
		return newField;
	}

}

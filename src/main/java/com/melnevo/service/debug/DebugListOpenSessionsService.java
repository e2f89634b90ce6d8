package com.melnevo.service.debug;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.supercsv.io.CsvListWriter;

/**
 * Prints a table of all currently open sessions with some of their values.
 */
@Path("api/projects/{project}/debug/open-sessions.csv")
public class DebugListOpenSessionsService extends ApiBase {

	/**
	 * Prints a table of all currently open sessions and some of their values.
	 */
	@GET
	@Operation(summary = "Returns a list with information about all open sessions.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/csv")
	public String getAllOpenSessions() throws StorageException {
		// Rows are written through a callback, and a StorageException from opening the index
		// reaches the caller.
		return CsvServiceUtils.createCsvString(this::createCsvFromSessions);
	}

	/**
	 * Creates a csv file containing all sessions and their information.
	 */
	private void createCsvFromSessions(CsvListWriter writer) throws StorageException, IOException {
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		List<String> sessionIds = sessionIndex.getAllSessionIds();

		// The header order must match the column order of the write call in writeSessionInfoInCsv.
		writer.writeHeader("Session ID", "Creator", "Upload Time", "Partition", "Max report size", "Commit",
				"Message");

		// Session IDs without stored info are skipped. Closed sessions are filtered out when each
		// row is written.
		for (String sessionId : sessionIds) {
			sessionIndex.getSessionInfo(sessionId)
					.ifPresent(sessionInfo -> writeSessionInfoInCsv(sessionInfo, writer, sessionId));
		}
	}

	/** Writes a CSV row for the given session, if it is still open. */
	private static void writeSessionInfoInCsv(ExternalAnalysisSessionInfo sessionInfo, CsvListWriter writer,
			String sessionId) {
		if (sessionInfo.isOpen()) {
			try {
				// The upload timestamp is wrapped in a Date so the column shows a date rather than
				// raw milliseconds.
				writer.write(sessionId, sessionInfo.getUsername(), new Date(sessionInfo.getUploadTimestamp()),
						sessionInfo.getPartition(), sessionInfo.getMaxReportSize(), sessionInfo.getCommit(),
						sessionInfo.getMessage());
			} catch (IOException e) {
				// The Consumer passed to ifPresent cannot throw a checked IOException. A failed
				// row is therefore logged and skipped, and the remaining rows are still written.
				LogManager.getLogger().warn(e.getMessage());
			}
		}
	}
}

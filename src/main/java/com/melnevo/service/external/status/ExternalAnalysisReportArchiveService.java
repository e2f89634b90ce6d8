/*
 * Serves one archived report of an upload commit as a plain-text file download. The commit string
 * is parsed, and the report archive index supplies the list of archive infos for that commit. The
 * requested index is checked against that list before the report text is loaded, and the same info
 * entry supplies the download file name. Each missing piece (the info list, the index position or
 * the content) yields a 404 with its own message.
 */
package com.melnevo.service.external.status;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service for retrieving archived reports.
 */
@Path("api/projects/{project}/external-analysis/reports")
public class ExternalAnalysisReportArchiveService extends ApiBase {

	/** Get the report at the given index for the given commit descriptor. */
	@GET
	@Path("{commit}/{reportIndex}")
	@Operation(summary = "Download report", description = "Returns a file download of the requested archived " +
			"report. The report index information is part of the external analysis status details.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadReport(@PathParam(value = "commit") String commitAsString,
								   @PathParam(value = "reportIndex") int reportIndex) throws StorageException {
		CommitDescriptor commit = parseCommit(commitAsString);

		ExternalAnalysisReportArchiveIndex reportArchiveIndex = openProjectIndex(
				ExternalAnalysisReportArchiveIndex.class, null);

		List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = reportArchiveIndex.getReportArchiveInfos(commit);
		if (reportArchiveInfos == null) {
			throw new NotFoundException("No meta information stored for the requested upload commit");
		}
		// Valid indexes run from 0 to size minus one; with two archived reports, index 1 is
		// accepted and index 2 fails here.
		if (reportArchiveInfos.size() <= reportIndex) {
			throw new NotFoundException("No report stored at the requested index");
		}

		// The content is fetched separately from the info list, so an index that passes the size
		// check can still have no stored text.
		String report = reportArchiveIndex.getReport(commit, reportIndex);
		if (report == null) {
			throw new NotFoundException("Could not retrieve report content");
		}

		// The file name comes from the info entry at the same index that passed the size check.
		return ResponseUtils.getFileDownloadResponse(report, MediaType.TEXT_PLAIN_TYPE,
				reportArchiveInfos.get(reportIndex).getFilename());
	}
}

/*
 * A debug endpoint that prints, as plain text, the history of one external analysis trace path.
 * The request stores the path in a field and then calls the base class's getDebugDumpResults,
 * which calls generateDump with a writer. generateDump loads all commit infos from the branching
 * layer of the external analysis result index and sorts them by timestamp. It then writes one line
 * for each commit whose file delta lists the path as added or changed, or as deleted. Commits that
 * do not mention the path produce no output.
 */
package com.melnevo.service.debug;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Returns detailed information about one external analysis results trace in a project.
 */
@Path("api/projects/{project}/debug/external-analysis-results")
@ServiceType(EServiceType.DEBUG)
public class DebugExternalAnalysisResultsService extends DebugDumpServiceBase {

	/**
	 * Request state that is shared between the endpoint method and generateDump. It is set at the
	 * start of every request and read during the dump.
	 */
	private String tracePath;

	/**
	 * Returns information about a trace and filters out other traces.
	 */
	@GET
	@Path(value = "{tracePath}")
	@Operation(summary = "Get external analsis results", description = "Returns the detail information of external " +
			"analysis results for a project.", tags = {"Debugging",})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getExternalAnalysisResult(@PathParam("tracePath") String tracePath) throws StorageException {
		// This assignment must happen before the dump starts, because generateDump reads the field
		// rather than taking the path as an argument.
		this.tracePath = tracePath;
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		List<ExternalAnalysisCommitInfo> commitInfos = loadCommitInfos();

		// The list is sorted in place by ascending timestamp, so the output reads in chronological
		// order.
		commitInfos.sort(Comparator.comparingLong(CommitAssociatedObjectBase::getTimestamp));
		for (ExternalAnalysisCommitInfo commitInfo : commitInfos) {
			// The added or changed check runs first. A commit whose delta lists the path both ways
			// is therefore reported once, as "added/modified".
			if (commitInfo.getFileDelta().getAddedOrChangedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "added/modified", writer);
			} else if (commitInfo.getFileDelta().getDeletedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "deleted", writer);
			}
		}
	}

	private List<ExternalAnalysisCommitInfo> loadCommitInfos() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		return ExternalUploadIndexBase
				.loadCommitInfos(projectStorageSystem.openBranchingLayer(ExternalAnalysisResultIndex.class));
	}

	/**
	 * Each line has the form "<commit> [<partition>] <change>", using the string forms of the
	 * commit and the partition.
	 */
	private static void dumpInfo(ExternalAnalysisCommitInfo commitInfo, String change, PrintWriter writer) {
		writer.println(commitInfo.getCommit() + " [" + commitInfo.getPartition() + "] " + change);
	}
}

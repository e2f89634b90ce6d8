/*
 * Builds a semicolon-separated CSV listing of every tracked finding in a project and returns it as
 * text. It opens the tracked-findings-by-id index at the history state derived from the optional
 * commit, wraps each finding with diff information through createFindingWithDiffInfo from the base
 * class, and writes one line per finding after a header line. Birth and death causes are derived
 * from the change flags and diffs of each wrapped finding.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the list of all findings in CSV format.
 */
@ServiceType(EServiceType.DEBUG)
@Path("api/projects/{project}/findings/debug-list.csv")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	private static final String SEPARATOR = ";";

	/**
	 * The column order here must match the order in which appendFinding writes values; both have
	 * ten columns.
	 */
	private static final String[] HEADERS = { "id", "partition", "category", "group", "birth", "birth cause", "death",
			"death cause", "location", "message" };

	@GET
	@Produces("text/csv")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Findings list", description = "Returns a CSV for all findings in a project. This is potentially very slow and should only be used for testing/debugging purposes. One application is to find interesting findings for demos and case studies.", tags = "Findings")
	public String getAsCsv(
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		StringBuilder builder = new StringBuilder();

		// The header line comes first, ending in a newline like every data line.
		builder.append(StringUtils.concat(HEADERS, SEPARATOR)).append("\n");
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class,
				determineHistoryOption(commit));
		// Only the values of the index entries are used; their keys are not written.
		for (TrackedFinding finding : index.getAllEntries().extractSecondList()) {
			appendFinding(createFindingWithDiffInfo(
							finding
					),
					builder);
		}
		return builder.toString();
	}

	/**
	 * Writes the ten values in HEADERS order, with a separator between each pair and a newline at
	 * the end.
	 */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {
		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		// The checks run in order: a change in another file takes precedence; otherwise a missing
		// creation diff means the finding appeared together with its file; any remaining case is a
		// change in the file itself.
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		} else if (finding.getCreationDiff() == null) {
			return "created with file";
		} else {
			// TODO check if also metric change?
			return "change in affected file";
		}
	}

	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		// Liveness is checked first, so a live finding is never given a removal cause; the
		// remaining branches mirror getBirthCause, using the removal flag and the removal diff.
		if (finding.isAlive()) {
			return "still alive";
		} else if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		} else if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		} else {
			// TODO check if also metric change? (add support for that?)
			return "change to affected file";
		}
	}

}

/*
 * Answers the findings-summary endpoint for one path: it loads findings recursively from that path
 * at the commit named in the filter settings, filters them with those same settings, and lets the
 * summary calculator turn the remaining findings into a summary.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The {@link FindingsSummaryService} implements the API for retrieving a summary of findings from the
 * findings index.
 */
@Path("api/projects/{project}/findings/summary")
public class FindingsSummaryService extends FilteredFindingsServiceBase implements IFindingsSummaryServiceApi {
	
	@Override
	public FindingsSummaryInfo getFindingsSummary(UniformPath uniformPath, FindingsFilterSettings filterSettings,
			boolean reportCategoriesWithoutFindings) throws StorageException{
		// The recursive lookup takes the path in its string form.
		String precedingPath = uniformPath.toString();
		List<TrackedFinding> findings = getFindingsRecursive(precedingPath,
				determineHistoryOption(filterSettings.getCommit()));
		FindingsWithCount findingsWithCount = filterFindings(uniformPath, findings, filterSettings, false);
		// Only the filtered findings list is used; the count carried by the filter result is not
		// needed for the summary.
		return FindingsSummaryCalculator.createFindingsSummary(findingsWithCount.getFindings(),
				reportCategoriesWithoutFindings, serviceInfo);
	}


}

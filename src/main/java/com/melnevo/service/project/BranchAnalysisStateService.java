/*
 * Answers a GET for the analysis state of one branch of a project, using the project's default
 * branch when the branch segment is empty. The state is read from the project's branch
 * analysis-state index. If that index holds nothing for the branch, a substitute state is built
 * from 0L and null. Its state value is LIVE_ANALYSIS when the project-wide progress index reports
 * live analysis, and INITIAL_ANALYSIS otherwise.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The branch template "{branchName: .*}" matches any text, including slashes and nothing at all,
 * so "feature/login" arrives as one branch name and a trailing slash yields an empty one.
 */
@Path("api/projects/{project}/branch-analysis-state")
public class BranchAnalysisStateService extends ApiBase {

	/** Returns the analysis state of a given branch of a project. */
	@GET
	@Path("{branchName: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns branch or project analysis state", description = "Provides the most up-to-date information about completed and currently-analyzed projects and branches. "
			+ "The analysis state is obtained from the branch, if it is given as target. "
			+ "Otherwise the analysis state is based on the project's default branch.", tags = { "Project",
					"Monitoring" })
	public AnalysisState getAnalysisState(@PathParam("branchName") String branchName) throws StorageException {
		// An empty branch name, as from a request ending in "branch-analysis-state/", is replaced
		// by the default branch before the index lookup.
		if (StringUtils.isEmpty(branchName)) {
			branchName = getDefaultBranchName();
		}
		BranchAnalysisStateIndex branchAnalysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);

		// The fallback below means the method never returns null.
		if (analysisState == null) { // no analysis state stored for the given branch
			ProjectAnalysisProgressIndex projectAnalysisProgressIndex = getProjectStorageSystem().openProjectIndex(
					ProjectAnalysisProgressIndex.class, null);
			// Comparing the enum constants with == also copes with a null project-level state,
			// which falls through to INITIAL_ANALYSIS.
			if (EAnalysisState.LIVE_ANALYSIS == projectAnalysisProgressIndex.getAnalysisState()) {
				analysisState = new AnalysisState(0L, EAnalysisState.LIVE_ANALYSIS, null);
			} else {
				analysisState = new AnalysisState(0L, EAnalysisState.INITIAL_ANALYSIS, null);
			}
		}
		return analysisState;
	}

}

/*
 * Serves a GET endpoint that renders LaTeX metric tables comparing three projects named by query
 * parameters: one with application code, one with test code and one combining both. For each
 * requested table kind, getMultiProjectTable calls getLatexTableForMultipleProjects. That method
 * builds one accessor per project, labelled with a localized name and rooted at the code root, and
 * hands all three to the inherited getLatexTable. The tables are joined in the order the metrics
 * parameter lists them.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to fetch the latex code for metrics of various elements of a project.
 */
@Path("api/audit/latex-table")
public class LatexTableMultipleProjectsExportService extends LatexTableExportServiceBase {

	/**
	 * Adds the three project identifiers to the shared export parameters, which supply the metrics
	 * and language used below; all of them are bound from query parameters through BeanParam.
	 */
	private static class MultiLatexTableExportParameters extends LatexTableExportParameters {
		@Parameter(description = "The project with corresponding application code.", required = true)
		@QueryParam("application")
		private String applicationProject;

		@Parameter(description = "The project with corresponding test code.", required = true)
		@QueryParam("test")
		private String testProject;

		@Parameter(description = "The project with test and application code combined.", required = true)
		@QueryParam("all")
		private String allProject;
	}

	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Export Latex metric table", description = "Service for exporting Latex tables "
			+ "containing metrics for a given project as well as the corresponding test and application subprojects.", tags = "Audit")
	public String getMultiProjectTable(@BeanParam MultiLatexTableExportParameters parameters) throws StorageException {
		StringBuilder stringBuilder = new StringBuilder();
		// Every table is followed by two newlines, so the output also ends with a blank line; an
		// empty metrics list yields an empty string.
		for (EAuditExportTable metricName : parameters.metrics) {
			stringBuilder.append(getLatexTableForMultipleProjects(metricName, parameters));
			stringBuilder.append("\n\n");
		}
		return stringBuilder.toString();
	}

	private String getLatexTableForMultipleProjects(EAuditExportTable metricName,
			MultiLatexTableExportParameters parameters) throws StorageException {

		// The accessors are built inside the per-metric call, so each metric in the loop above
		// creates three new ones.
		ProjectDataAccessor applicationProjectAccessor = createProjectDataAccessor(parameters.applicationProject,
				parameters.language.getMessage(EAuditMessageKey.APPLICATION_PROJECT), UniformPath.codeRoot());
		ProjectDataAccessor testProjectAccessor = createProjectDataAccessor(parameters.testProject,
				parameters.language.getMessage(EAuditMessageKey.TEST_PROJECT), UniformPath.codeRoot());
		ProjectDataAccessor allProjectAccessor = createProjectDataAccessor(parameters.allProject,
				parameters.language.getMessage(EAuditMessageKey.ALL_PROJECT), UniformPath.codeRoot());

		// The combined project is passed first, then application, then test, which is not the
		// order in which they are created above.
		return getLatexTable(metricName, parameters.language, allProjectAccessor, applicationProjectAccessor,
				testProjectAccessor);
	}

}

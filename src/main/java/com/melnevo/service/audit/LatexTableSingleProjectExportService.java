/*
 * Serves a GET endpoint that renders LaTeX metric tables for the project in the request path,
 * restricted to the given uniform path. A single accessor, labelled with the localized
 * application-project name, is built once and reused for every requested table kind, and the
 * tables are separated by blank lines.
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
@Path("api/projects/{project}/audit/latex-table")
public class LatexTableSingleProjectExportService extends LatexTableExportServiceBase {

	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Export Latex metric table", description = "Service for exporting Latex tables "
			+ "containing metrics for the project.", tags = "Audit")
	public String getSingleProjectTable(
			@BeanParam LatexTableExportParameters parameters,
			@Parameter(description = "The uniform path for which metrics should be returned.",
					required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath
	) throws StorageException {
		StringBuilder stringBuilder = new StringBuilder();

		// The project comes from the request's primary public id rather than a query parameter,
		// and the uniform path is passed on as received, with no code-root default applied here.
		ProjectDataAccessor accessor = createProjectDataAccessor(serviceInfo.getPrimaryPublicId().toString(),
				parameters.language.getMessage(EAuditMessageKey.APPLICATION_PROJECT), uniformPath);

		for (EAuditExportTable metric : parameters.metrics) {
			stringBuilder.append(getLatexTable(metric, parameters.language, accessor)).append("\n\n");
		}
		return stringBuilder.toString();
	}

}

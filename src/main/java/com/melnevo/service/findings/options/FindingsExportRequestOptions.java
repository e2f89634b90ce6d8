package com.melnevo.service.findings.options;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.PathParam;

/** The options of a findings export: the query of a findings list and the export format. */
public class FindingsExportRequestOptions extends FindingsRequestOptions {

	/** The export format. */
	@PathParam("format")
	@Parameter(description = "The export format used.")
	private EFindingsExportFormat exportFormat;

	/** @see #exportFormat */
	public EFindingsExportFormat getExportFormat() {
		return exportFormat;
	}
}

package com.melnevo.service.findings.options;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** How the legacy findings services answer: as an export download, wrapped with counts, or as a plain list. */
public class LegacyFindingResponseFormatOptions {

	/** The export format; null answers with JSON. */
	@QueryParam("export")
	@Parameter(description = "If given, the findings are returned as a download in this format (CSV or JSON).")
	private EFindingsExportFormat exportFormat;

	/** Whether the findings are wrapped in an object with the finding counts. */
	@QueryParam("with-count")
	@Parameter(description = "If true, the findings are wrapped in an object that also holds the numbers of flagged findings.")
	@DefaultValue("false")
	private boolean wrappedInCount;

	/** @see #exportFormat */
	public EFindingsExportFormat getExportFormat() {
		return exportFormat;
	}

	/** @see #wrappedInCount */
	public boolean isWrappedInCount() {
		return wrappedInCount;
	}
}

/*
 * Groups the request inputs of an issue export into one object that JAX-RS fills by injection: the
 * export format from the path, the issue query and TGA filter from query parameters, and three
 * nested bean parameter groups for TGA settings, sorting and pagination, and coverage sources. It
 * exposes getters only, and a query parameter missing from the request leaves its field null.
 */
package com.melnevo.service.issues;

import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

public class IssuesExportRequestOption {

	@PathParam("format")
	@Parameter(description = "The export format used.")
	private EIssuesExportFormat exportFormat;

	@QueryParam("query")
	@Parameter(description = "The current query.")
	private String issueQuery;

	@QueryParam("tga-filter")
	private EIssueTgaFilterOption tgaFilter;

	@BeanParam
	private IssueTgaParameters tgaParameters;

	@BeanParam
	private SortAndPaginationOptions parameters;

	@BeanParam
	private CoverageSourceQueryParameters coverageSourceQueryParameters;

	public EIssuesExportFormat getExportFormat() {
		return exportFormat;
	}

	public String getIssueQuery() {
		return issueQuery;
	}

	public EIssueTgaFilterOption getTgaFilter() {
		return tgaFilter;
	}

	public IssueTgaParameters getTgaParameters() {
		return tgaParameters;
	}

	public SortAndPaginationOptions getParameters() {
		return parameters;
	}

	public CoverageSourceQueryParameters getCoverageSourceQueryParameters() {
		return coverageSourceQueryParameters;
	}
}

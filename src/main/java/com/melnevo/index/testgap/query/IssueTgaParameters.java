package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/** The issue-specific parameters of a test gap request. */
public class IssueTgaParameters {

	/** Whether the changes of the child issues count for an issue. */
	@QueryParam("include-child-issues")
	@JsonProperty("include-child-issues")
	@Parameter(description = "Whether the changes of the child issues are included.")
	private boolean includeChildIssues;

	/** @see #includeChildIssues */
	public boolean isIncludeChildIssues() {
		return includeChildIssues;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "include-child-issues=" + includeChildIssues;
	}
}

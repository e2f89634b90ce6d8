package com.melnevo.index.testgap.query;

import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/** The options of a test gap request: the path, the issue and the mode. */
public class TgaRequestQueryOptions {

	/** The uniform path the analysis is restricted to; empty for the whole code. */
	@QueryParam("uniform-path")
	@Parameter(description = "The uniform path to analyze.")
	private String uniformPath;

	/** The issue whose changes are analyzed, if any. */
	@QueryParam("issue-id")
	@Parameter(description = "The ID of the issue whose changes are analyzed.")
	private String issueId;

	/** Whether only the execution of methods counts, not their changes. */
	@QueryParam("execution-only")
	@Parameter(description = "Whether only the execution of methods is analyzed.")
	private boolean executionOnly;

	/** Returns the uniform path, the code root if none is given. */
	public UniformPath getUniformPath() {
		if (uniformPath == null || uniformPath.isEmpty()) {
			return UniformPath.codeRoot();
		}
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** @see #issueId */
	public String getIssueId() {
		return issueId;
	}

	/** @see #issueId */
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	/** @see #executionOnly */
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "uniform-path=" + uniformPath + ", issue-id=" + issueId + ", execution-only=" + executionOnly;
	}
}

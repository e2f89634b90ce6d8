package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ManualSapTestInfo;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.string.StringUtils;

/** Query parameters of the SAP test event listener: the SAP user and the information of the manual test. */
public class SapTestEventListenerServiceQueryOptions {

	/** The SAP user that runs the test. */
	@QueryParam("sap-user")
	@Parameter(description = "The SAP user that runs the manual test.", required = true)
	private String sapUser;

	/** The name of the test, <code>null</code> if not given. */
	@QueryParam("test-name")
	@Parameter(description = "The name of the manual test.")
	private String testName;

	/** The result of the test, <code>null</code> if not given. */
	@QueryParam("result")
	@Parameter(description = "The result of the manual test.")
	private ETestExecutionResult result;

	/** The output message of the test, <code>null</code> if not given. */
	@QueryParam("message")
	@Parameter(description = "The output message of the manual test.")
	private String message;

	/** @see #sapUser */
	public String getSapUser() {
		return sapUser;
	}

	/**
	 * Returns the information of a test started now, named by the fallback name if no test name is given.
	 */
	public ManualSapTestInfo toManualSapTestInfo(InternalProjectId projectId, String fallbackTestName) {
		String name = testName;
		if (StringUtils.isEmpty(name)) {
			name = fallbackTestName;
		}
		return new ManualSapTestInfo(System.currentTimeMillis(), sapUser, projectId, name, result, message);
	}

	/** Returns the information given for a running test; it has no start time (0). */
	public ManualSapTestInfo toManualSapTestInfo(InternalProjectId projectId) {
		return new ManualSapTestInfo(0, sapUser, projectId, testName, result, message);
	}
}

package com.melnevo.service.findings.cppcheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.findings.cppcheck.CppcheckRunner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Tests the cppcheck setup check without a cppcheck installation. */
class VerifyCppcheckSetupServiceTest {

	@AfterEach
	void resetExecutable() {
		System.clearProperty(CppcheckRunner.EXECUTABLE_PROPERTY);
	}

	/** A missing executable is reported in the answer, after the configured executable, instead of failing. */
	@Test
	void reportsMissingExecutable() {
		System.setProperty(CppcheckRunner.EXECUTABLE_PROPERTY, "/nonexistent/cppcheck-for-test");

		String result = new VerifyCppcheckSetupService().verifyCppcheckSetup();

		assertTrue(result.contains("/nonexistent/cppcheck-for-test"), result);
		assertTrue(result.contains("Caught an exception"), result);
		assertTrue(result.contains("Could not run cppcheck executable"), result);
		assertTrue(!result.contains("OK\n"), result);
	}
}

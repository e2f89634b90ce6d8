/*
 * Checks the server's clang-tidy installation and reports the outcome as readable text.
 * verifyClangTidySetup prints the configured executable and the expected version, verifies the
 * version, and then analyzes a fixed example program. initializeRunner builds in-memory indexes
 * that hold only the example file. analyzeExampleCode runs clang-tidy on that file in a fresh
 * temporary directory and compares the findings with a stored expectation. Every step appends to
 * one StringBuilder, and any Throwable is caught and appended too, so the endpoint returns a
 * report rather than an error.
 */
package com.melnevo.service.findings.clangtidy;

import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.service.findings.ServiceSetupUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Verifies the clang-tidy installation on Melnevo. This checks for compatible versions and
 * that it generates the expected output for a small test example.
 */
@Path("api/verify-clang-tidy-setup")
public class VerifyClangTidySetupService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String EXAMPLE_FILE_CONTENT =
			"int Main() {\n" + "\tlong size = 294967296l;\n" + "\tfor (short i = 0; i < size; ++i) {}\n" + "}";
	/**
	 * The two checks enabled for the example. With CHECK_OPTIONS applied, the naming check
	 * requires lower-case function names, which Main does not follow.
	 */
	private static final List<String> SELECTED_CHECKS =
			Arrays.asList("readability-identifier-naming", "bugprone-too-small-loop-variable");
	private static final Map<String, String> CHECK_OPTIONS =
			Collections.singletonMap("readability-identifier-naming.FunctionCase", "lower_case");
	/**
	 * One line per expected finding. The comparison matches lines in any order, so the order of
	 * these lines does not matter.
	 */
	private static final String EXPECTED_FINDINGS =
			"\t invalid case style for function 'Main'  at src/test.c:1-1\n" +
					"\t loop variable has narrower type 'short' than iteration's upper bound 'long'  at src/test.c:3-3\n"
					+ "\t non-void function does not return a value  at src/test.c:4-4";

	/** Verifies the clang-tidy installation on Melnevo. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = "Verifies that there is a clang-tidy installed on the server, has the required\n"
			+ " version, and can be called by Melnevo.", description = "Verifies the clang-tidy installation on the server.", tags = "Source Code")
	public String verifyClangTidySetup() throws StorageException, IOException {
		// Header of the report; each later step appends its output to this builder.
		StringBuilder resultMessage = new StringBuilder("This service verifies that there is a clang-tidy "
				+ "installed on the Melnevo host. It checks whether the clang-tidy executable can be called, has "
				+ "the required version, and tries to analyze a small example program.\n\n");
		try {
			ServiceSetupUtils.printVersionInformation(resultMessage, "clang-tidy-13",
					ClangTidyRunner.loadConfiguredClangTidyExe(),
					ClangTidySynchronizer.loadExpectedClangTidyVersion(), "com.melnevo.clang-tidy-exe");
			// If this call throws, the OK line and the example analysis are skipped and control
			// passes to the catch block.
			ClangTidySynchronizer.verifyClangTidyVersion();
			resultMessage.append("OK\n");

			resultMessage.append("\n\nSetting up test example in temporary directory.\n");

			analyzeExampleCode(resultMessage);

		} catch (Throwable t) {
			// Catching Throwable keeps the endpoint returning the partial report whatever fails.
			// Only the exception message goes into the report, and the full error goes to the log.
			resultMessage.append("Caught an exception (more details in the service log):\n");
			resultMessage.append(t.getMessage());
			resultMessage.append("\n");

			LOGGER.error(t);
		}

		return resultMessage.toString();
	}

	/**
	 * Builds a runner over fresh in-memory stores, so the check does not depend on any project's
	 * data. Only the example file is stored, and the path lookup index stays empty.
	 */
	private static ClangTidyRunner initializeRunner(TokenElementInfo mainFile) throws StorageException {
		TokenElementIndex contentIndex =
				new TokenElementIndex(new InMemoryStore());
		BasicTokenElementIndex basicContentIndex =
				new BasicTokenElementIndex(new InMemoryStore());
		contentIndex.setValue(mainFile.getUniformPath(), mainFile);
		contentIndex.setValue(mainFile.getUniformPath(), mainFile);
		basicContentIndex.setValue(mainFile.getUniformPath(), mainFile);
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		// The commit descriptor names branch "master" at the current time, and the check options
		// are the fixed CHECK_OPTIONS.
		return new ClangTidyRunner(basicContentIndex, new FileIncludeLookup(pathLookupIndex),
				contentIndex, new CommitDescriptor("master", System.currentTimeMillis()), CHECK_OPTIONS);
	}

	private static void analyzeExampleCode(StringBuilder resultMessage) throws StorageException, IOException {
		TokenElementInfo mainFile =
				TokenElementInfo.createWithLocalPreprocessing("src/test.c", ELanguage.CPP,
						EXAMPLE_FILE_CONTENT);
		ClangTidyRunner runner = initializeRunner(mainFile);
		// Appending the current time in milliseconds to the name keeps directories from calls at
		// different times apart.
		File tempDir =
				new File(FileSystemUtils.getTmpDir(), "clang_tidy_setup_verifier_" + System.currentTimeMillis());
		resultMessage.append("Using temp dir ").append(tempDir.getAbsolutePath()).append("\n");
		// Prepares the directory before the runner writes into it.
		ServiceSetupUtils.setupCleanTargetDir(tempDir.getAbsolutePath());
		resultMessage.append("Using example file\n").append(EXAMPLE_FILE_CONTENT).append("\n");
		resultMessage.append("Using checks\n");
		for (String check : SELECTED_CHECKS) {
			resultMessage.append("\t").append(check).append("\n");
		}
		resultMessage.append("Using check option\n");
		for (Map.Entry<String, String> option : CHECK_OPTIONS.entrySet()) {
			resultMessage.append("\t").append(option.getKey()).append(" -> ").append(option.getValue())
					.append("\n");
		}
		resultMessage.append("Generating execution environment and running clang-tidy.\n");
		Map<ELanguage, String> checkSelectorByLanguage = ClangTidySynchronizer
				.buildCheckSelectors(SELECTED_CHECKS);
		List<String> globalCompilerArguments = Collections.emptyList();
		// ".*" is a regular expression matching every check name as the C pattern, and no global
		// compiler arguments are passed, so the result depends only on the example and the
		// selected checks.
		ListMap<String, IndexFinding> analysisResults = runner.prepareAndRunClangTidy(
				Collections.singletonList(mainFile), new CanonicalFile(tempDir), checkSelectorByLanguage,
				".*", globalCompilerArguments, false);

		// Results are keyed by uniform path; a missing key means clang-tidy reported nothing for
		// the example file.
		if (analysisResults.getKeys().contains(mainFile.getUniformPath())) {
			resultMessage.append("generatedFindings:").append("\n");
			String actualFindings = ServiceSetupUtils
					.formatFindingsString(analysisResults.getCollection(mainFile.getUniformPath()));
			resultMessage.append(actualFindings);
			// Compares lines without regard to order, so a different output order from clang-tidy
			// is not reported as a mismatch.
			if (ServiceSetupUtils.linesAreEqualAnyOrder(actualFindings, EXPECTED_FINDINGS)) {
				resultMessage.append("These are exactly the expected findings. Everything is ok.\n");
			} else {
				resultMessage.append("These are not exactly the expected findings. Something is wrong.\n");
				resultMessage.append("The expected findings are: \n").append(EXPECTED_FINDINGS);
			}
		} else {
			resultMessage.append("Clang-Tidy did not generate findings (something is wrong).\n");
		}
	}
}

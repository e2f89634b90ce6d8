/*
 * Exposes a GET endpoint that reports whether the configured cppcheck executable can be used on
 * this host. It writes version information, checks the version, and then runs cppcheck on a small
 * built-in C example in a fresh temporary directory. The findings are compared with a fixed
 * expected list. Every step appends to one shared StringBuilder, whose text becomes the response.
 * Any Throwable is caught, appended and logged, so a broken setup yields a readable report instead
 * of a failed request.
 */
package com.melnevo.service.findings.cppcheck;

import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;
import com.melnevo.service.findings.ServiceSetupUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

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
 * Verifies the cppcheck setup on the Melnevo host by checking the version of the
 * configured executable and by running it on a small example program.
 */
@Path("api/verify-cppcheck-setup")
public class VerifyCppcheckSetupService extends ApiBase {

    /** Message to build and answer with. */
    private final StringBuilder resultMessage = new StringBuilder("This service verifies that there is a cppcheck installed on the Melnevo host. "
            + "It checks whether the cppcheck executable can be called, has the required version, and tries to analyze a small example program.")
            .append("\n\n");

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The example returns a pointer to the local array and uses a for statement without braces.
     * These are the two spots the selected checks are meant to report, matching the two lines of
     * EXPECTED_FINDINGS.
     */
    private static final String EXAMPLE_FILE_CONTENT = "int* test() {\n" + " \tint c[5];\n"
            + "    for (int i = 0; i < 5; i++) c[i] = a[i]+b[i];\n" + "    int* out = c;\n" + "    return out;\n" + " }\n";

    /**
     * Check ids passed to cppcheck; each one corresponds to one line of EXPECTED_FINDINGS.
     */
    private static final List<String> SELECTED_CHECKS = List.of("returnDanglingLifetime", "misra-c2012-15.6");

    /**
     * Compared line by line, in any order, against the text from
     * ServiceSetupUtils.formatFindingsString, so wording and spacing here must follow that format.
     */
    private static final String EXPECTED_FINDINGS = "\t Returning pointer to local variable 'c' that will be invalid when returning.  at src/test.c:5-5\n"
            + "\tThe body of an iteration-statement or a selection-statement shall be a compound-statement at src/test.c:3-3\n";

    @GET
    @RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
    @Operation(summary = "Verifies that there is a cppcheck installed on the server, has the required\n" +
                    " version, and can be called by Melnevo.",
            description = "Verifies the cppcheck installation on the server.", tags = "Source Code")
    public String verifyCppcheckSetup() {
        try {
            ServiceSetupUtils.printVersionInformation(resultMessage, "cppcheck",
                    CppcheckRunner.loadConfiguredCppcheckExe(),
                    CppcheckSynchronizer.loadExpectedCppcheckVersion(), "com.melnevo.cppcheck-exe");

            // If this throws, the OK line and the example run are skipped and the catch block
            // reports the message instead.
            CppcheckSynchronizer.verifyCppcheckVersion();
            resultMessage.append("OK\n");

            resultMessage.append("\n\nSetting up test example in temporary directory.\n");
            analyzeExampleCode(resultMessage);
        } catch (Throwable t) {
            resultMessage.append("Caught an exception (more details in the service log):").append("\n");
            resultMessage.append(t.getMessage()).append("\n");
            LOGGER.error(t);
        }

        return resultMessage.toString();
    }


    /**
     * Builds a runner over throwaway in-memory indexes that hold only mainFile under its uniform
     * path. The path lookup index stays empty, and the commit descriptor uses branch "master" with
     * the current time.
     */
    private static CppcheckRunner initializeRunner(TokenElementInfo mainFile) throws StorageException {
        TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
        BasicTokenElementIndex basicContentIndex = new BasicTokenElementIndex(new InMemoryStore());
        PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
        // Both content indexes receive the same file so the runner finds it whichever index it
        // reads.
        contentIndex.setValue(mainFile.getUniformPath(), mainFile);
        basicContentIndex.setValue(mainFile.getUniformPath(), mainFile);

        return new CppcheckRunner(basicContentIndex, new FileIncludeLookup(pathLookupIndex),
                contentIndex, new CommitDescriptor("master", System.currentTimeMillis()));
    }


    private static void analyzeExampleCode(StringBuilder resultMessage) throws StorageException, IOException {

        // get cppcheck runner
        TokenElementInfo mainFile = TokenElementInfo.createWithLocalPreprocessing("src/test.c", ELanguage.CPP,
                EXAMPLE_FILE_CONTENT);
        CppcheckRunner runner = initializeRunner(mainFile);

        // The millisecond timestamp in the name keeps separate runs apart, unless two start in the
        // same millisecond.
        File tempDir = new File(FileSystemUtils.getTmpDir(),
                "cppcheck_setup_verifier_" + System.currentTimeMillis());
        resultMessage.append("Using temp dir ").append(tempDir.getAbsolutePath()).append("\n");
        ServiceSetupUtils.setupCleanTargetDir(tempDir.getAbsolutePath());

        resultMessage.append("Using example file\n").append(EXAMPLE_FILE_CONTENT).append("\n");

        resultMessage.append("Using checks").append("\n");
        for (String check : SELECTED_CHECKS) {
            resultMessage.append("\t").append(check).append("\n");
        }

        // run cppcheck on the example
        resultMessage.append("Generating execution environment and running cppcheck.").append("\n");
        List<String> globalCompilerArguments = Collections.emptyList();
        // Results come back grouped by uniform path. Only the single example file is analyzed,
        // using the temporary directory and the two selected checks.
        ListMap<String, IndexFinding> analysisResults = runner.prepareAndRunCppcheck(
                Collections.singletonList(mainFile), new CanonicalFile(tempDir), SELECTED_CHECKS, ".*",
                globalCompilerArguments, false);

        // A missing key means cppcheck reported nothing for the example, which counts as failure
        // because two findings are expected.
        if (analysisResults.getKeys().contains(mainFile.getUniformPath())) {
            resultMessage.append("generatedFindings:").append("\n");
            // The raw List cast passes the IndexFinding collection to the formatter unchanged.
            String actualFindings = ServiceSetupUtils.formatFindingsString((List) analysisResults.getCollection(mainFile.getUniformPath()));
            resultMessage.append(actualFindings);

            // Order is ignored, so the comparison still passes if cppcheck reports the two
            // findings the other way round.
            if (ServiceSetupUtils.linesAreEqualAnyOrder(actualFindings, EXPECTED_FINDINGS)) {
                resultMessage.append("These are exactly the expected findings. Everything is ok.\n");
            } else {
                resultMessage.append("These are not exactly the expected findings. Something is wrong.\n");
                resultMessage.append("The expected findings are: \n").append(EXPECTED_FINDINGS);
            }
        } else {
            resultMessage.append("Cppcheck did not generate findings (something is wrong).\n");
        }
    }


}

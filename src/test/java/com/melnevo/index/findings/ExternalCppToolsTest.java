package com.melnevo.index.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.TestServer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * clang-tidy and cppcheck (installed on the machine, clang-tidy configured as its JVM properties say) from the
 * running server: their setup checks, the analysis of a project whose profile enables them, and the clang-tidy
 * execution setup of a file.
 */
class ExternalCppToolsTest {

	/** A file with a too small loop variable, a function without return and a pointer to a local array returned. */
	private static final String CODE = "int Main() {\n\tlong size = 294967296l;\n\tfor (short i = 0; i < size; ++i) {}\n}\n"
			+ "int* test() {\n\tint c[5];\n\tint* out = c;\n\treturn out;\n}\n";

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalysedProject() throws Exception {
		String version = ProcessUtils.execute(new ProcessBuilder("clang-tidy", "--version")).getStdout();
		Matcher major = Pattern.compile("version (\\d+)").matcher(version);
		assertTrue(major.find(), version);
		System.setProperty(ClangTidyRunner.EXECUTABLE_PROPERTY, "clang-tidy");
		System.setProperty(ClangTidySynchronizer.EXPECTED_VERSION_PROPERTY, major.group(1));
		server = TestServer.startWithSourceFile(directory, "main.cpp", CODE);
		AnalysisProfile profile = new AnalysisProfile("C++ tools", EnumSet.of(ELanguage.CPP),
				EnumSet.of(EAnalysisTool.MELNEVO, EAnalysisTool.CLANG_TIDY, EAnalysisTool.CPPCHECK));
		AnalysisProfileUtils.createQualityIndicators(profile, AnalysisProfileUtils.getTemplateForProfile(profile,
				server.getServer().getIndexLayer().openGlobalStorageSystem()));
		server.getServer().getIndexLayer().openAnalysisProfileIndex().setProfile(profile);
		assertEquals(201, server.createFileSystemProject("cpp", "C++ tools", new File(directory, "sources"), "files",
				false).statusCode());
		server.runWorkerJobsUntil(() -> findings().contains("Cppcheck/returnDanglingLifetime"), 60);
	}

	@AfterAll
	static void stopServer() {
		server.close();
		System.clearProperty(ClangTidyRunner.EXECUTABLE_PROPERTY);
		System.clearProperty(ClangTidySynchronizer.EXPECTED_VERSION_PROPERTY);
	}

	private static String findings() throws Exception {
		return server.get("api/projects/cpp/findings/list?t=default:HEAD&uniform-path=main.cpp").body();
	}

	/** Both setup checks find exactly the findings they expect of their example. */
	@Test
	void setupChecksReportOk() throws Exception {
		String clangTidy = server.get("api/verify-clang-tidy-setup").body();
		assertTrue(clangTidy.contains("Everything is ok"), clangTidy);
		String cppcheck = server.get("api/verify-cppcheck-setup").body();
		assertTrue(cppcheck.contains("Everything is ok"), cppcheck);
	}

	/** The analysis reports the findings of the checks the profile enables, in the lines of the file. */
	@Test
	void analysisGivesFindingsOfBothTools() throws Exception {
		String findings = findings();
		assertTrue(findings.contains("\"typeId\":\"Clang-Tidy/bugprone-too-small-loop-variable\""), findings);
		assertTrue(findings.contains("\"typeId\":\"Cppcheck/returnDanglingLifetime\""), findings);
		assertTrue(findings.contains("\"rawStartLine\":8"), findings);
	}

	/** A check that the regex excludes for C is reported in the C++ file of a run, not in its C file. */
	@Test
	void cppcheckReportsChecksExcludedForCOnlyInCppFiles() throws Exception {
		List<TokenElementInfo> files = List.of(TokenElementInfo.createWithLocalPreprocessing("a.c", ELanguage.C, CODE),
				TokenElementInfo.createWithLocalPreprocessing("b.cpp", ELanguage.CPP, CODE));
		assertEquals(Set.of("b.cpp"), runCppcheck(files, "(?!returnDanglingLifetime).*").keySet());
	}

	/** A finding in a header that is analyzed and included by another analyzed file is reported once. */
	@Test
	void cppcheckReportsFindingsOfAnIncludedHeaderOnce() throws Exception {
		List<TokenElementInfo> files = List.of(
				TokenElementInfo.createWithLocalPreprocessing("h.h", ELanguage.CPP, CODE),
				TokenElementInfo.createWithLocalPreprocessing("d.cpp", ELanguage.CPP, "#include \"h.h\"\n"));
		assertEquals(1, runCppcheck(files, "").getCollection("h.h").size());
	}

	private static ListMap<String, IndexFinding> runCppcheck(List<TokenElementInfo> files, String cRegex)
			throws Exception {
		return new CppcheckRunner(new BasicTokenElementIndex(new InMemoryStore()),
				new FileIncludeLookup(new PathLookupIndex(new InMemoryStore())),
				new TokenElementIndex(new InMemoryStore()), new CommitDescriptor("master", 1)).prepareAndRunCppcheck(
						files, new CanonicalFile(new File(directory, "c")), List.of("returnDanglingLifetime"), cRegex,
						List.of(), false);
	}

	/** The execution setup of a file holds the command with the project's checks and options. */
	@Test
	void executionSetupHoldsTheProjectsChecks() throws Exception {
		File target = new File(directory, "setup");
		String answer = server.get("api/projects/cpp/debug/clang-tidy-execution-setup/main.cpp?targetDir="
				+ target.getAbsolutePath()).body();
		assertTrue(answer.contains("Prepared the setup"), answer);
		String command = Files.readString(new File(target, "check/ClangTidyCommand.txt").toPath());
		assertTrue(command.contains("bugprone-too-small-loop-variable"), command);
		assertTrue(command.contains("readability-identifier-naming.FunctionCase"), command);
		assertTrue(new File(target, "check/main.cpp").isFile());
	}
}

package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.TestServer;

/**
 * Finding descriptors created from Roslyn and Parasoft reports through the running server: the rules become external
 * finding descriptions, and the tool's group takes them into the analysis profile.
 */
class FindingDescriptorCreationTest {

	private static final String ROSLYN_REPORT = "{\"runs\":[{\"rules\":{"
			+ "\"CA1000\":{\"id\":\"CA1000\",\"shortDescription\":\"Static members\",\"fullDescription\":\"Avoid them\","
			+ "\"defaultLevel\":\"error\",\"properties\":{}},"
			+ "\"CA2000\":{\"id\":\"CA2000\",\"shortDescription\":\"Dispose\",\"defaultLevel\":\"warning\","
			+ "\"properties\":{\"isEnabledByDefault\":false}}}}]}";

	private static final String PARASOFT_REPORT = "<ResultsSession><CodingStandards><Rules><RulesList>"
			+ "<Rule id=\"MISRA-001\" desc=\"No goto\" cat=\"MISRA\" sev=\"1\"/>"
			+ "</RulesList></Rules></CodingStandards></ResultsSession>";

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(dir);
		server.getServer().getIndexLayer().openAnalysisProfileIndex()
				.setProfile(new AnalysisProfile("CS", EnumSet.of(ELanguage.CS), EnumSet.of(EAnalysisTool.ROSLYN)));
		server.getServer().getIndexLayer().openAnalysisProfileIndex().setProfile(
				new AnalysisProfile("CPP", EnumSet.of(ELanguage.CPP), EnumSet.of(EAnalysisTool.PARASOFT_CPP_TEST)));
		server.getServer().getIndexLayer().openAnalysisProfileIndex()
				.setProfile(new AnalysisProfile("Plain", EnumSet.of(ELanguage.CS), EnumSet.noneOf(EAnalysisTool.class)));
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * The rules of a Roslyn report become stored descriptions, which the template's Roslyn group holds, so the profile's
	 * group enables them as the report says.
	 */
	@Test
	void roslynReportCreatesDescriptorsInProfile() throws Exception {
		HttpResponse<String> response = upload("from-roslyn-report", "CS", ROSLYN_REPORT);
		assertEquals(204, response.statusCode(), response.body());
		AnalysisProfile profile = server.getServer().getIndexLayer().openAnalysisProfileIndex().getProfile("CS");
		var group = AnalysisProfileUtils.getAnalysisGroup(profile, "Roslyn Custom Analyzers");
		assertEquals("RED", group.getOptionValue("CA1000"));
		assertEquals("OFF", group.getOptionValue("CA2000"));
	}

	/** The rules of a Parasoft report go into the profile's Parasoft group. */
	@Test
	void parasoftReportCreatesDescriptorsInProfile() throws Exception {
		HttpResponse<String> response = upload("from-parasoft-report", "CPP", PARASOFT_REPORT);
		assertEquals(204, response.statusCode(), response.body());
		AnalysisProfile profile = server.getServer().getIndexLayer().openAnalysisProfileIndex().getProfile("CPP");
		assertTrue(AnalysisProfileUtils.getAnalysisGroup(profile, "Parasoft C/C++test").getOptionValue("MISRA-001") != null);
	}

	/** The legacy service takes a Parasoft report posted as a form, and its rules go into the profile's Parasoft group. */
	@Test
	void legacyParasoftReportCreatesDescriptorsInProfile() throws Exception {
		HttpResponse<String> response = server.postFile("custom-parasoft-findings?analysis-profile=CPP", "report",
				"report", PARASOFT_REPORT.replace("MISRA-001", "MISRA-002").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
		AnalysisProfile profile = server.getServer().getIndexLayer().openAnalysisProfileIndex().getProfile("CPP");
		assertTrue(AnalysisProfileUtils.getAnalysisGroup(profile, "Parasoft C/C++test").getOptionValue("MISRA-002") != null);
	}

	/** An unknown profile is not found; a profile without the tool has no group for its rules. */
	@Test
	void unknownProfileOrProfileWithoutToolIsRefused() throws Exception {
		assertEquals(404, upload("from-roslyn-report", "Nope", ROSLYN_REPORT).statusCode());
		HttpResponse<String> withoutTool = upload("from-roslyn-report", "Plain", ROSLYN_REPORT);
		assertEquals(400, withoutTool.statusCode(), withoutTool.body());
		assertTrue(withoutTool.body().contains("Unknown analysis group Roslyn Custom Analyzers"), withoutTool.body());
	}

	/** Posts the report as a file part of a multi-part form, as a browser or curl -F sends it. */
	private static HttpResponse<String> upload(String service, String profile, String report) throws Exception {
		return server.postFile("api/external-findings/descriptions/" + service + "?analysis-profile=" + profile,
				"report", "report", report.getBytes(StandardCharsets.UTF_8));
	}
}

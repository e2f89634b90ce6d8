package com.melnevo.service.project.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The import of Sonar quality profiles through the running server: the SonarLint rules, read from the analyzers, are
 * switched as the profile's priorities say.
 */
class SonarQualityProfileImportServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Posts the profile XML with the given enablements by priority ("major-enablement", "RED", ...). */
	private static HttpResponse<String> importProfile(String xml, String... enablements) throws Exception {
		StringBuilder body = new StringBuilder("--b\r\nContent-Disposition: form-data; name=\"profile\"; "
				+ "filename=\"profile.xml\"\r\nContent-Type: application/xml\r\n\r\n" + xml + "\r\n");
		for (int i = 0; i < enablements.length; i += 2) {
			body.append("--b\r\nContent-Disposition: form-data; name=\"" + enablements[i] + "\"\r\n\r\n"
					+ enablements[i + 1] + "\r\n");
		}
		body.append("--b--\r\n");
		return server.send(server.request("api/import-sonar-profile")
				.header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	/** Returns a profile XML of the given language with the given rules (repository, key, priority, ...). */
	private static String profile(String name, String language, String... rules) {
		StringBuilder xml = new StringBuilder("<profile><name>" + name + "</name><language>" + language
				+ "</language><rules>");
		for (int i = 0; i < rules.length; i += 3) {
			xml.append("<rule><repositoryKey>" + rules[i] + "</repositoryKey><key>" + rules[i + 1]
					+ "</key><priority>" + rules[i + 2] + "</priority></rule>");
		}
		return xml.append("</rules></profile>").toString();
	}

	/**
	 * The rules of the profile are switched by their priorities in a new analysis profile: a renamed key (squid), a key
	 * of the renamed repository (squid for java) and a zero-padded key find their rules, a rule whose priority has no
	 * enablement keeps its default, and an unknown rule is reported.
	 */
	@Test
	void profileRulesAreSwitchedByPriority() throws Exception {
		HttpResponse<String> summary = importProfile(profile("Imported", "java", "java", "S1481", "MAJOR", "squid",
				"MethodCyclomaticComplexity", "CRITICAL", "java", "S00112", "MINOR", "java", "S99999", "MAJOR", "squid",
				"S106", "MAJOR"), "major-enablement", "RED", "critical-enablement", "YELLOW");
		assertEquals(200, summary.statusCode(), summary.body());
		assertEquals("{\"importedChecks\":3,\"overallChecks\":5,\"unsupportedChecks\":[\"java:S99999\"],"
				+ "\"profileName\":\"Imported\"}", summary.body());

		String profile = server.get("api/analysis-profiles/Imported").body();
		assertTrue(profile.contains("\"java:S1481\":\"RED\""), profile);
		assertTrue(profile.contains("\"java:S1541\":\"YELLOW\""), profile);
		assertTrue(profile.contains("\"java:S106\":\"RED\""), profile);
		// left at its default: in the analyzer's default profile, of major severity
		assertTrue(profile.contains("\"java:S112\":\"YELLOW\""), profile);
	}

	/** A profile of a language unknown or not analyzed by SonarLint, or without rules, is refused; none is stored. */
	@Test
	void profilesOfUnsupportedLanguagesOrWithoutRulesAreRefused() throws Exception {
		HttpResponse<String> unknown = importProfile(profile("Unknown", "brainfuck", "java", "S1481", "MAJOR"));
		assertEquals(400, unknown.statusCode(), unknown.body());
		assertTrue(unknown.body().contains("Language brainfuck not supported"), unknown.body());

		HttpResponse<String> python = importProfile(profile("Python", "python", "python", "S1481", "MAJOR"));
		assertEquals(400, python.statusCode(), python.body());
		assertTrue(python.body().contains("not supported by Melnevo's SonarLint integration"), python.body());

		HttpResponse<String> noRules = importProfile("<profile><name>Empty</name><language>java</language></profile>");
		assertEquals(500, noRules.statusCode(), noRules.body());
		assertEquals(404, server.get("api/analysis-profiles/Empty").statusCode());
	}
}

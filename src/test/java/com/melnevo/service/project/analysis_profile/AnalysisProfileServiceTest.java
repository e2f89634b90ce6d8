/*
 * Exercises analysis profiles on a running server. Setup reloads the licence and reads the default
 * Java profile once; `profileNamed` turns that JSON into new profiles by renaming it, and
 * `project` builds a project that uses a given profile. The tests create, update, delete, export
 * and import profiles. They check that a profile used by a project cannot be deleted and that
 * rules and templates follow the profile. Profiles and projects made by one test stay on the
 * shared server, and one test restarts it.
 */
package com.melnevo.service.project.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Analysis profiles through the running server: the default ones, create, read, update, delete, import, export. */
class AnalysisProfileServiceTest {

	/**
	 * Static, so the server's data, and thus its profiles, outlive the restart done by the import
	 * test.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	/** The default Java profile, as the server answers it. */
	private static String javaProfile;

	@BeforeAll
	static void startServer() throws Exception {
		// `javaProfile` is read after the licence reload, because only then does the default
		// profile exist.
		server = TestServer.start(directory);
		// A reload of the licence creates the default analysis profiles.
		assertEquals(200, server.get("api/license-info?reload=true").statusCode());
		javaProfile = server.get("api/analysis-profiles/Java%20(default)").body();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Returns the default Java profile under another name. */
	private static String profileNamed(String name) {
		// Renames by replacing the exact text "name":"Java (default)" in the server's JSON. Each
		// occurrence is replaced, so this only works as long as the server writes the name in this
		// form.
		return javaProfile.replace("\"name\":\"Java (default)\"", "\"name\":\"" + name + "\"");
	}

	/** Returns a project configuration using the given profile. */
	private static String project(String id, String profile) {
		// No connectors, every branch matched by ".*" starting one year back; `profile` is the
		// profile's name, for example "Used".
		return "{\"name\":\"" + id + "\",\"publicIds\":[\"" + id + "\"],\"profile\":\"" + profile
				+ "\",\"connectors\":[],\"branchingConfiguration\":{\"branchConfigurations\":"
				+ "[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]}}";
	}

	@Test
	void defaultProfilesHoldTheLanguagesQualityIndicatorsAndPatterns() throws Exception {
		// The default profile lists Java as its one language and has a "Structure" quality
		// indicator; the default patterns map it to "**.java".
		assertTrue(javaProfile.contains("\"languages\":[\"JAVA\"]"), javaProfile);
		assertTrue(javaProfile.contains("\"name\":\"Structure\""), javaProfile);
		assertTrue(server.get("api/analysis-profiles").body().contains("\"Python (default)\""));
		assertTrue(server.get("api/connectors/default-patterns").body()
				.contains("\"Java (default)\":{\"includedFilePatterns\":[\"**.java\"]"));
		assertEquals("[{\"language\":\"JAVA\",\"name\":\"Java\"}]",
				server.get("api/config-languages/analysis-profile/Java%20(default)").body());
		assertTrue(server.get("api/config-languages").body().contains("{\"language\":\"PYTHON\",\"name\":\"Python\"}"));
		assertTrue(server.get("api/configuration-tools?language=JAVA").body().contains("\"SONAR_LINT\""));
	}

	@Test
	void createReadUpdateAndDeleteProfile() throws Exception {
		// A second POST with the same name is refused with 400, so POST only creates and never
		// overwrites.
		assertEquals(204, server.post("api/analysis-profiles", profileNamed("Team")).statusCode());
		assertEquals(400, server.post("api/analysis-profiles", profileNamed("Team")).statusCode());

		// The PUT takes the name from the body, so switching "Code review findings" from "false"
		// to "true" updates the profile "Team".
		String reviewed = profileNamed("Team").replace("\"Code review findings\":\"false\"",
				"\"Code review findings\":\"true\"");
		assertEquals(204, server.put("api/analysis-profiles", reviewed).statusCode());
		assertTrue(server.get("api/analysis-profiles/Team").body().contains("\"Code review findings\":\"true\""));

		// After deletion the profile answers 404 and is gone from the list.
		assertEquals(204, server.delete("api/analysis-profiles/Team").statusCode());
		assertEquals(404, server.get("api/analysis-profiles/Team").statusCode());
		assertFalse(server.get("api/analysis-profiles").body().contains("\"Team\""));
	}

	@Test
	void exportedProfileImportsUnderItsOwnNameAndOutlivesRestart() throws Exception {
		assertEquals(204, server.post("api/analysis-profiles", profileNamed("Exported")).statusCode());
		String exported = server.get("api/analysis-profiles/Exported/export").body();

		// Every "Exported" in the file becomes "Imported", so the import creates a profile under
		// the name found in the file.
		HttpResponse<String> imported = server.postFile("api/analysis-profiles/import", "analysis-profile",
				"profile.json", exported.replace("\"Exported\"", "\"Imported\"").getBytes(StandardCharsets.UTF_8));
		assertEquals(204, imported.statusCode());
		// Reading the profile after a restart shows that the import was stored and not only held
		// in memory.
		server.restart();
		assertTrue(server.get("api/analysis-profiles/Imported").body().contains("\"languages\":[\"JAVA\"]"));
	}

	@Test
	void fileThatIsNoProfileIsRefused() throws Exception {
		// A text that is no profile is refused with 400, with a message that it could not be
		// migrated.
		HttpResponse<String> imported = server.postFile("api/analysis-profiles/import", "analysis-profile",
				"notes.txt", "no profile".getBytes(StandardCharsets.UTF_8));
		assertEquals(400, imported.statusCode());
		assertTrue(imported.body().contains("could not be migrated"), imported.body());
	}

	@Test
	void profileUsedByProjectIsKeptAndShownWithIt() throws Exception {
		assertEquals(204, server.post("api/analysis-profiles", profileNamed("Used")).statusCode());
		assertEquals(201, server.post("api/projects", project("user", "Used")).statusCode());

		// Deleting a profile that a project uses answers 400, and the profile lists that project
		// among its references.
		assertEquals(400, server.delete("api/analysis-profiles/Used").statusCode());
		assertTrue(server.get("api/analysis-profiles/Used/with-referenced-projects").body().contains("user"));
		// The project's quality indicators come from the profile in this order; the "File Size"
		// group holds the "Long File" rule.
		assertEquals("[\"Structure\",\"Documentation\",\"Comprehensibility\",\"Redundancy\"]",
				server.get("api/projects/user/configuration/quality-indicators").body());
		assertTrue(server.get("api/projects/user/configuration/analysis-groups/File%20Size").body()
				.contains("\"Long File\""));
		assertTrue(server.get("api/language-rules/user?languages=JAVA&tools=MELNEVO").body()
				.contains("\"internalName\":\"Long Method\""));
	}

	@Test
	void configurationTemplateAndRulesFollowTheProfile() throws Exception {
		assertTrue(server.get("api/configuration-template?language=JAVA&profile=Java%20(default)").body()
				.contains("\"name\":\"File Size\""));
		// An unknown profile name answers 404 rather than an empty template.
		assertEquals(404, server.get("api/configuration-template?language=JAVA&profile=Unknown").statusCode());
		assertTrue(server.get("api/language-rules/analysis-profile/Java%20(default)?languages=JAVA&tools=MELNEVO")
				.body().contains("\"internalName\":\"Long File\""));
	}
}

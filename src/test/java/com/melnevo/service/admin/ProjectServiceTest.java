/*
 * Runs the project administration endpoints of a TestServer that is started once for the class in
 * a temporary folder, through both the api/projects routes and the older create-project and
 * projects routes. Setup writes one Java file into a sources folder, creates the default profiles
 * and opens the temporary folder. The tests build configuration JSON as strings with
 * configuration, read single string fields back with property, and wait for deletions with
 * runJobsUntil, which drives the worker jobs. All tests share one server, so each uses its own
 * project id.
 */
package com.melnevo.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.json;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Creates, lists, reads, edits and deletes projects through the running server (api/projects and legacy forms). */
class ProjectServiceTest {

	/**
	 * Static, so JUnit makes one folder for the whole class, and the server's data outlives each
	 * single test.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	/** The folder the projects' file system connector reads. */
	private static File sources;

	@BeforeAll
	static void startServer() throws Exception {
		// The connectors of the created projects read this folder.
		sources = new File(directory, "sources");
		sources.mkdirs();
		// One small source file gives the connector something to read.
		Files.writeString(new File(sources, "Shop.java").toPath(), "class Shop {\n}\n");
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		// The tests name the "Java (default)" profile, which exists only after this call.
		assertEquals(200, server.createDefaultProfiles().statusCode());
		assertEquals(204, server.openFolder(directory).statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Returns the JSON of a project configuration with a file system connector reading the given folder (none if the
	 * folder is null).
	 */
	static String configuration(String name, String id, String profile, File folder) {
		// With no folder, the connectors array stays empty, as in "connectors":[].
		String connectors = "";
		if (folder != null) {
			connectors = "{\"type\":\"File System\",\"connectorIdentifierOptionName\":\"Repository identifier\","
					+ "\"options\":{\"Input directory\":\"" + json(folder.getAbsolutePath())
					+ "\",\"Repository identifier\":\"files\"}}";
		}
		// Values are put in without escaping, so names and ids must not contain quotes; only the
		// folder path goes through json.
		return "{\"name\":\"" + name + "\",\"publicIds\":[\"" + id + "\"],\"profile\":\"" + profile
				+ "\",\"connectors\":[" + connectors + "],\"branchingConfiguration\":{\"branchConfigurations\":"
				+ "[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]}}";
	}

	/** Returns the JSON of a project configuration without connectors. */
	static String configuration(String name, String id, String profile) {
		return configuration(name, id, profile, null);
	}

	/** Returns the value of the given string property in the JSON. */
	static String property(String json, String name) {
		// The pattern "name":" is name.length() + 4 characters long (two quotes around the name,
		// the colon and the opening quote), so start is the first character of the value; for name
		// "alias" the pattern is 9 characters.
		int start = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
		// The value ends at the next quote.
		return json.substring(start, json.indexOf('"', start));
	}

	/** A condition on the server's answers. */
	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the due worker jobs until the condition holds. Externally scheduled jobs (e.g. the deletion of a project)
	 * are taken up by the periodic scheduling, which runs every ten seconds.
	 */
	static void runJobsUntil(Condition condition) throws Exception {
		// At most 30 rounds, each running up to 20 jobs and then sleeping one second, so about 30
		// seconds, which spans about three scheduling ticks.
		for (int second = 0; second < 30 && !condition.holds(); second++) {
			server.runWorkerJobs(20);
			Thread.sleep(1000);
		}
		// Checked once more so that a timeout fails the test.
		assertTrue(condition.holds());
	}

	@Test
	void createListReadEditAndDeleteProject() throws Exception {
		assertEquals(201,
				server.post("api/projects", configuration("Shop", "shop", "Java (default)", sources)).statusCode());
		assertTrue(server.get("api/projects").body().contains("\"publicIds\":[\"shop\"]"));

		HttpResponse<String> project = server.get("api/projects/shop");
		assertEquals(200, project.statusCode());
		assertEquals("Shop", property(project.body(), "name"));

		// PUT needs the internal id, while GET and DELETE take the public id "shop".
		String internalId = property(project.body(), "internalId");
		// Only the name changes, so the PUT sends back the whole configuration as the server
		// stored it.
		String edited = project.body().replace("\"name\":\"Shop\"", "\"name\":\"Web Shop\"");
		assertEquals(200, server.put("api/projects/" + internalId, edited).statusCode());
		assertEquals("Web Shop", property(server.get("api/projects/shop").body(), "name"));

		assertEquals(204, server.delete("api/projects/shop").statusCode());
		// include-deleting=true still lists projects whose deletion is running, so this waits
		// until the deletion has finished.
		runJobsUntil(() -> !server.get("api/projects?include-deleting=true").body().contains("\"shop\""));
		// the services of a project that does not exist are not found
		assertEquals(404, server.get("api/projects/shop/findings/list").statusCode());
	}

	@Test
	void legacyFormsCreateListReadAndDeleteProject() throws Exception {
		// The legacy form names the project by alias and id; the replaced text is exactly what
		// configuration writes for these values.
		String legacy = configuration("Legacy", "legacy", "Java (default)", sources).replace(
				"\"name\":\"Legacy\",\"publicIds\":[\"legacy\"]", "\"alias\":\"Legacy\",\"id\":\"legacy\"");
		HttpResponse<String> created = server.put("create-project", legacy);
		// The legacy create reports success in the body of a 200 answer, not through a 201.
		assertEquals(200, created.statusCode());
		assertTrue(created.body().contains("\"success\""), created.body());

		assertTrue(server.get("projects").body().contains("\"legacy\""));
		assertEquals("Legacy", property(server.get("projects/legacy").body(), "alias"));
		assertEquals("Java (default)", property(server.get("create-project/legacy").body(), "profile"));

		// The legacy delete answers 200, while api/projects answers 204.
		assertEquals(200, server.delete("projects/legacy").statusCode());
		runJobsUntil(() -> !server.get("projects?include-deleting=true").body().contains("\"legacy\""));
	}

	@Test
	void legacyConfigurationUpdateEditsTheProjectOfTheBody() throws Exception {
		String legacy = configuration("Edited", "edited", "Java (default)").replace(
				"\"name\":\"Edited\",\"publicIds\":[\"edited\"]", "\"alias\":\"Edited\",\"id\":\"edited\"");
		assertEquals(200, server.put("create-project", legacy).statusCode());
		// The stored JSON holds "description":null, which the update below replaces.
		String stored = server.get("create-project/edited").body();

		HttpResponse<String> updated = server.put("create-project?only-config-update=true",
				stored.replace("\"description\":null", "\"description\":\"The edited one\""));
		assertEquals(200, updated.statusCode());
		assertTrue(updated.body().contains("\"success\""), updated.body());
		assertEquals("The edited one", property(server.get("create-project/edited").body(), "description"));

		// a refused update (an invalid configuration, or one of another project) answers 200 with the refusal's message
		HttpResponse<String> unknownProfile = server.put("create-project?only-config-update=true",
				stored.replace("\"Java (default)\"", "\"No such profile\""));
		assertEquals(200, unknownProfile.statusCode(), unknownProfile.body());
		assertEquals("{\"message\":\"Analysis profile not found: No such profile\",\"reanalysisTriggered\":false}",
				unknownProfile.body());
		// Swapping the internal id makes the body belong to a project other than the one in the
		// path.
		HttpResponse<String> otherProject = server.put("create-project?only-config-update=true",
				stored.replace(property(stored, "internalId"), "00000000-0000-0000-0000-000000000000"));
		assertEquals(200, otherProject.statusCode(), otherProject.body());
		assertTrue(otherProject.body().contains(
				"\"message\":\"The given project configuration does not belong to the project in the request path.\""),
				otherProject.body());
	}

	@Test
	void badConfigurationIsRefused() throws Exception {
		HttpResponse<String> unknownProfile = server.post("api/projects",
				configuration("Unknown", "unknown", "No such profile"));
		assertEquals(400, unknownProfile.statusCode());
		assertTrue(unknownProfile.body().contains("Analysis profile not found: No such profile"),
				unknownProfile.body());

		// An empty name is refused, and the project must not be stored.
		assertEquals(400, server.post("api/projects", configuration("", "unnamed", "Java (default)")).statusCode());
		assertFalse(server.get("api/projects").body().contains("unnamed"));

		// A connector on a folder that does not exist is refused.
		HttpResponse<String> missingFolder = server.post("api/projects",
				configuration("Missing", "missing", "Java (default)", new File(directory, "no-such-folder")));
		assertEquals(400, missingFolder.statusCode());
		// The quotes limit the match to the id value.
		assertFalse(server.get("api/projects").body().contains("\"missing\""));
	}

	@Test
	void restartKeepsProject() throws Exception {
		assertEquals(201,
				server.post("api/projects", configuration("Kept", "kept", "Java (default)", sources)).statusCode());
		// The reads below then come from the data persisted before the restart.
		server.restart();
		assertEquals("Kept", property(server.get("api/projects/kept").body(), "name"));
		assertEquals("Java (default)", property(server.get("api/projects/kept/configuration").body(), "profile"));
		// The connector survives the restart, not only the name and the profile.
		assertTrue(server.get("api/projects/kept/configuration").body().contains("\"type\":\"File System\""));
	}
}

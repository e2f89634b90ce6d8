/*
 * Starts one server for the class, copies the default Java analysis profile under the name Mine
 * and creates project p1 with it. It then exercises endpoints that take their input from the API
 * alone: tasks with comments, status changes, summaries, siblings and legacy paths, the mapping of
 * findings to tasks, stored queries, quality reports and dashboards from templates. The tests
 * share p1 without resetting it and filter by distinct tags such as alpha, legacy or mapped. This
 * keeps counts like totalTaskCount 1 apart from the other tests' tasks. IDs are cut out of
 * response bodies with regular expressions instead of being parsed as JSON.
 */
package com.melnevo.service.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * Tests the jobs on a project that take their input from the API alone: tasks with their comments, summary and
 * siblings, stored issue and specification item queries, quality reports and dashboards from templates.
 */
class TaskApiTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		// The reload's response is not checked.
		server.get("api/license-info?reload=true");
		// The profile JSON is re-posted with only its name changed. The replace must match the
		// exact text "name":"Java (default)" in the body, or the post repeats the default
		// profile's name.
		String profile = server.get("api/analysis-profiles/Java%20(default)").body();
		server.post("api/analysis-profiles", profile.replace("\"name\":\"Java (default)\"", "\"name\":\"Mine\""));
		HttpResponse<String> project = server.createProject("P1", "p1", "Mine");
		// Any status below 300 counts as created; the body is shown on failure.
		assertTrue(project.statusCode() < 300, project.body());
		// Runs the due worker jobs once, so the new project is processed before any test uses it.
		server.runWorkerJobs(20);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Builds the JSON of a task with one tag, id 0 and zero timestamps; the server assigns the
	 * real ID, as taskLifecycle checks. The arguments are pasted in unescaped, so they must hold
	 * no quotes or backslashes.
	 */
	private static String task(String subject, String status, String tag) {
		return "{\"id\":0,\"subject\":\"" + subject + "\",\"author\":\"admin\",\"description\":\"d\",\"assignee\":\"admin\","
				+ "\"created\":0,\"updated\":0,\"updatedBy\":\"admin\",\"status\":\"" + status
				+ "\",\"resolution\":\"NONE\",\"findings\":[],\"tags\":[\"" + tag
				+ "\"],\"comments\":[],\"lastStatusUpdate\":0,\"codeSnippets\":[]}";
	}

	/**
	 * Tasks get consecutive IDs, are read, listed with filters, updated, commented and counted per status; their
	 * siblings follow the list order.
	 */
	@Test
	void taskLifecycle() throws Exception {
		HttpResponse<String> first = server.post("api/projects/p1/tasks", task("First", "OPEN", "alpha"));
		assertEquals(200, first.statusCode(), first.body());
		// Takes the digits after the leading {"id": of the answer; for example
		// {"id":7,"subject":... gives 7. This needs id to be the first field.
		int id = Integer.parseInt(first.body().replaceAll("^\\{\"id\":(\\d+),.*", "$1"));
		String second = server.post("api/projects/p1/tasks", task("Second", "OPEN", "beta")).body();
		// The second task must get the next ID, for example 8 after 7.
		assertTrue(second.startsWith("{\"id\":" + (id + 1) + ","), second);
		String base = "api/projects/p1/tasks/";

		HttpResponse<String> read = server.get(base + id);
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"subject\":\"First\""), read.body());
		HttpResponse<String> tagged = server.get("api/projects/p1/tasks?tag=beta");
		assertTrue(tagged.body().contains("\"subject\":\"Second\"") && !tagged.body().contains("\"First\""),
				tagged.body());

		// A PUT replaces the whole task, here changing its subject and status while keeping tag
		// beta.
		HttpResponse<String> update = server.put(base + (id + 1), task("Second changed", "RESOLVED", "beta"));
		assertEquals(200, update.statusCode(), update.body());
		assertTrue(server.get(base + (id + 1)).body().contains("\"subject\":\"Second changed\""));

		// The comment is sent as a JSON string literal, so the text is quoted, and Content-Type is
		// set explicitly on this hand-built request.
		HttpResponse<String> comment = server.send(server.request(base + id + "/comments")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("\"Looks good\"")));
		assertEquals(200, comment.statusCode(), comment.body());
		assertTrue(server.get(base + id).body().contains("Looks good"));

		// Only the first task carries tag alpha and it is OPEN; the RESOLVED second task carries
		// beta, so it must not count under alpha.
		HttpResponse<String> summary = server.get("api/projects/p1/tasks/summary?tag=alpha");
		assertEquals(200, summary.statusCode(), summary.body());
		assertTrue(summary.body().contains("\"OPEN\":1") && !summary.body().contains("\"RESOLVED\":1"), summary.body());
		assertTrue(server.get("api/projects/p1/tasks/summary?tag=beta").body().contains("\"RESOLVED\":1"));

		HttpResponse<String> siblings = server.get(base + (id + 1) + "/siblings");
		assertEquals(200, siblings.statusCode(), siblings.body());
		// The first task is the previous sibling of the second, with its ID written as a quoted
		// string.
		assertTrue(siblings.body().contains("\"previous\":\"" + id + "\""), siblings.body());
	}

	/** The legacy endpoints create a task with ID 0, list it with its count, read it and comment on it. */
	@Test
	void legacyTaskEndpoints() throws Exception {
		// The legacy endpoint creates a task by a PUT to ID 0; the real ID is read back from the
		// list.
		assertEquals(200, server.put("p/p1/tasks/0", task("Legacy", "OPEN", "legacy")).statusCode());
		HttpResponse<String> list = server.get("p/p1/tasks?with-count=true&tag=legacy");
		assertEquals(200, list.statusCode(), list.body());
		assertTrue(list.body().contains("\"subject\":\"Legacy\"") && list.body().contains("\"totalTaskCount\":1"),
				list.body());
		// (?s) lets .* cross line breaks, and the greedy leading .* makes this take the last "id"
		// followed by digits in the body, which with one legacy-tagged task is its ID.
		String id = list.body().replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		// The legacy comment call is a PUT, again with a JSON string body.
		HttpResponse<String> comment = server.send(server.request("p/p1/comment-task/" + id)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("\"Old style\"")));
		assertEquals(200, comment.statusCode(), comment.body());
		assertTrue(server.get("p/p1/tasks/" + id).body().contains("Old style"));
	}

	/**
	 * A task holding an uploaded finding shows it in its details, and the finding maps to the task under the task's
	 * status; a finding of no task, or a status filter the task does not match, maps to nothing.
	 */
	@Test
	void findingsMapToTheirTasks() throws Exception {
		// Opens an external analysis session for partition tool on branch tasks at a fixed
		// timestamp. The answer is the quoted session ID, so the quotes are stripped.
		String session = server.post("api/projects/p1/external-analysis/session?partition=tool&t=tasks:1700000000000",
				"").body().replace("\"", "");
		String path = "api/projects/p1/external-analysis/session/" + session;
		assertEquals(204, server.post(path + "/external-analysis-import-infos", "{\"infos\":[{\"type\":\"findings\","
				+ "\"uniformPath\":\"src/T.java\",\"data\":[{\"groupName\":\"Bugs\",\"categoryName\":\"Custom\","
				+ "\"message\":\"fix me\",\"location\":{\"type\":\"TextRegionLocation\",\"uniformPath\":\"src/T.java\","
				+ "\"rawStartOffset\":0,\"rawEndOffset\":5,\"rawStartLine\":1,\"rawEndLine\":1}}]}]}").statusCode());
		assertEquals(204, server.post(path, "").statusCode());
		String findings = "[]";
		for (int round = 0; round < 4 && findings.equals("[]"); round++) {
			// Sleeps until 200 ms past the next ten-second boundary of the clock. For example, at
			// 3 400 ms into a period it waits 10 200 − 3 400 = 6 800 ms and wakes at 200 ms into
			// the next one. At most four rounds are tried while the list stays empty.
			long wait = 10_200 - System.currentTimeMillis() % 10_000;
			Thread.sleep(wait);
			server.runWorkerJobs(20);
			findings = server.get("api/projects/p1/findings/list?t=tasks:HEAD&uniform-path=src/T.java").body();
		}
		// The lazy .*? takes the first "id" string in the list. If no finding arrived, the body
		// stays [] and, as nothing matches, findingId is [] as well.
		String findingId = findings.replaceAll("(?s).*?\"id\":\"([^\"]+)\".*", "$1");
		// The task's empty findings array becomes one reference to the uploaded finding on branch
		// tasks.
		String task = task("With finding", "OPEN", "mapped").replace("\"findings\":[]",
				"\"findings\":[{\"findingId\":\"" + findingId + "\",\"branchName\":\"tasks\"}]");
		String id = server.post("api/projects/p1/tasks", task).body().replaceAll("^\\{\"id\":(\\d+),.*", "$1");
		HttpResponse<String> details = server.get("api/projects/p1/tasks/" + id);
		assertTrue(details.body().contains("fix me"), details.body());

		// The mapping takes repeated finding-id form parameters and answers with one object per ID
		// in request order. The known finding maps under OPEN to the task, and the unknown ID maps
		// to an empty object.
		HttpResponse<String> mapping = server.send(server.request("api/projects/p1/findings/tasks")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers
						.ofString("finding-id=" + findingId + "&finding-id=unknown")));
		assertEquals(200, mapping.statusCode(), mapping.body());
		assertEquals("[{\"OPEN\":[{\"id\":" + id + ",\"subject\":\"With finding\"}]},{}]", mapping.body());
		// With task-status RESOLVED the OPEN task no longer matches, so the single finding maps to
		// an empty object.
		HttpResponse<String> resolved = server.send(server.request("api/projects/p1/findings/tasks")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers
						.ofString("finding-id=" + findingId + "&task-status=RESOLVED")));
		assertEquals("[{}]", resolved.body());
	}

	/** Changes of a task's status and resolution are stored and documented in a comment; an unchanged one is not. */
	@Test
	void statusAndResolutionChangesAreDocumented() throws Exception {
		String id = server.post("api/projects/p1/tasks", task("Status", "OPEN", "state")).body()
				.replaceAll("^\\{\"id\":(\\d+),.*", "$1");
		String base = "api/projects/p1/tasks/" + id;
		HttpResponse<String> status = server.put(base + "/status", "\"RESOLVED\"");
		assertEquals(200, status.statusCode(), status.body());
		assertEquals(200, server.put(base + "/resolution", "\"DONE\"").statusCode());
		// Setting RESOLVED a second time is accepted but changes nothing, so it must add no
		// comment.
		assertEquals(200, server.put(base + "/status", "\"RESOLVED\"").statusCode());
		String task = server.get(base).body();
		assertTrue(task.contains("\"status\":\"RESOLVED\"") && task.contains("\"resolution\":\"DONE\""), task);
		assertTrue(task.contains("Changed status from 'OPEN' to 'RESOLVED'")
				&& task.contains("Changed resolution from 'NONE' to 'DONE'"), task);
		// Splitting on "Changed " yields one more part than there are occurrences. So exactly two
		// change comments must exist, one for the status and one for the resolution.
		assertEquals(2, task.split("Changed ").length - 1, task);
	}

	/** An unknown task is not found. */
	@Test
	void unknownTaskIsNotFound() throws Exception {
		// The tests create fewer than ten tasks, so ID 99 is unknown to both the read and the
		// replace.
		assertEquals(404, server.get("api/projects/p1/tasks/99").statusCode());
		assertEquals(404, server.put("api/projects/p1/tasks/99", task("x", "OPEN", "x")).statusCode());
	}

	/** Stored issue and specification item queries are created, listed and deleted; unknown ones are not found. */
	@Test
	void storedQueries() throws Exception {
		// Both query kinds go through the same steps; deleting the same name a second time must
		// give 404.
		for (String path : new String[] { "api/projects/p1/issues/queries", "api/projects/p1/spec-items/queries" }) {
			HttpResponse<String> created = server.post(path, "{\"name\":\"open\",\"query\":\"status = 'open'\"}");
			assertEquals(204, created.statusCode(), path + ": " + created.body());
			assertTrue(server.get(path).body().contains("\"name\":\"open\""), path);
			assertEquals(204, server.delete(path + "/open").statusCode(), path);
			assertFalse(server.get(path).body().contains("\"name\":\"open\""), path);
			assertEquals(404, server.delete(path + "/open").statusCode(), path);
		}
	}

	/** A quality report of the project is created, read, renamed, listed and deleted. */
	@Test
	void qualityReportLifecycle() throws Exception {
		// Create and update share this profile, with project p1, a threshold profile name, and a
		// baseline and end at timestamps 1 and 2; they differ only in metaInfo.
		String profile = "\"reportProfile\":{\"defaultProjectSetting\":{\"projectId\":\"p1\",\"branch\":null,\"path\":\"\"},"
				+ "\"thresholdProfileName\":\"Melnevo Default\",\"baseline\":{\"type\":\"timestamp\",\"timestamp\":1},"
				+ "\"end\":{\"type\":\"timestamp\",\"timestamp\":2}},\"slides\":[]";
		HttpResponse<String> created = server.post("api/quality-reports",
				"{\"metaInfo\":{\"name\":\"R1\",\"author\":\"admin\"}," + profile + "}");
		assertEquals(200, created.statusCode(), created.body());
		// The created report's ID comes back as a JSON string, so the quotes are stripped.
		String id = created.body().replace("\"", "");
		assertTrue(server.get("api/quality-reports/" + id).body().contains("\"name\":\"R1\""));

		// The update repeats the ID inside metaInfo and renames R1 to R2.
		assertEquals(204, server.put("api/quality-reports/" + id,
				"{\"metaInfo\":{\"id\":\"" + id + "\",\"name\":\"R2\",\"author\":\"admin\"}," + profile + "}").statusCode());
		assertTrue(server.get("api/quality-reports").body().contains("\"name\":\"R2\""));
		assertEquals(204, server.delete("api/quality-reports/" + id).statusCode());
		assertEquals(404, server.get("api/quality-reports/" + id).statusCode());
	}

	/** A dashboard created from a template gets the project and path given for the template's placeholders. */
	@Test
	void dashboardFromTemplate() throws Exception {
		// The template's one widget holds project x and path src/, which creation from the
		// template must replace.
		assertEquals(204, server.post("api/dashboards/templates", "{\"name\":\"T\",\"owner\":\"admin\",\"author\":\"admin\","
				+ "\"comment\":\"\",\"accessEntries\":[],\"descriptor\":{\"widgets\":[{\"project\":\"x\",\"path\":\"src/\"}]}}")
				.statusCode());
		// The template is named by owner and name as admin/T, URL-encoded like the path lib/.
		String fromTemplate = "api/dashboards/from-template?template=admin%2FT&project=p1&dashboard-name=FromT&path=lib%2F";
		HttpResponse<String> created = server.send(server.request(fromTemplate).POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals(200, created.statusCode(), created.body());
		assertTrue(created.body().contains("admin/FromT"), created.body());
		HttpResponse<String> dashboard = server.get("api/dashboards/admin%2FFromT");
		assertTrue(dashboard.body().contains("\"project\":\"p1\"") && dashboard.body().contains("\"path\":\"lib/\""),
				dashboard.body());
		// Repeating the identical request, which asks for the same name admin/FromT again, must
		// fail with 400.
		assertEquals(400, server.send(server.request(fromTemplate).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
	}
}

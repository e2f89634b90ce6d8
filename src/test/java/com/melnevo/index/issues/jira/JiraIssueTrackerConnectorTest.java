package com.melnevo.index.issues.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.writeVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.trackers.standin.TrackerServerStandIn;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The issues of a project's Jira connector, imported from the tracker stand-in that serves a folder made by the test
 * (projects TS and OT). The project's multi-version file system repository has a commit on a branch named after TS-1,
 * so that its message names that issue.
 */
class JiraIssueTrackerConnectorTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String TS_1 = "{\"key\":\"TS-1\",\"fields\":{\"summary\":\"Crash on start\",\"issuetype\":"
			+ "{\"name\":\"Bug\"},\"status\":{\"name\":\"Open\"},\"assignee\":{\"name\":\"alice\"},\"reporter\":"
			+ "{\"name\":\"bob\"},\"created\":\"2024-01-01T10:00:00.000+0000\",\"updated\":\"2024-01-02T10:00:00.000+0000\","
			+ "\"resolution\":null,\"customfield_10200\":{\"value\":\"high\"},\"issuelinks\":[{\"type\":{\"name\":"
			+ "\"Blocks\",\"inward\":\"is blocked by\",\"outward\":\"blocks\"},\"outwardIssue\":{\"key\":\"TS-2\"}}]}}";

	/** The first commit, a day ago; the first commit of branch TS-1 follows an hour later. */
	private static final long FIRST = System.currentTimeMillis() - 86_400_000L;

	/** Hours that the tests have put the scheduling clock forward. */
	private static int hoursAhead;

	@TempDir
	static File directory;

	private static File folder;

	private static TrackerServerStandIn standIn;

	private static TestServer server;

	@BeforeAll
	static void createProject() throws Exception {
		folder = new File(directory, "trackers");
		write("jira/projects.json", "[{\"key\":\"TS\",\"name\":\"Test\"},{\"key\":\"OT\",\"name\":\"Other\"}]");
		write("jira/fields.json", "[{\"id\":\"summary\",\"name\":\"Summary\",\"custom\":false},{\"id\":"
				+ "\"customfield_10100\",\"name\":\"Findings\",\"custom\":true},{\"id\":\"customfield_10200\",\"name\":"
				+ "\"Severity\",\"custom\":true}]");
		write("jira/issues/TS-1.json", TS_1);
		write("jira/issues/TS-2.json", issue("TS-2", "Fix the parser", "2024-01-03T10:00:00.000+0000"));
		write("jira/issues/OT-1.json", issue("OT-1", "Other project", "2024-01-03T10:00:00.000+0000"));
		standIn = new TrackerServerStandIn(0, folder);

		File versions = new File(directory, "versions");
		writeVersion(versions, Long.toString(FIRST), "A.java", "class A {}\n");
		writeVersion(versions, "TS-1_" + (FIRST + 3_600_000) + "_default." + FIRST, "A.java", "class A {\n\tint a;\n}\n");
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		assertEquals(200, server.addAccount("jira", standIn.url("jira"), "user", "secret").statusCode());
		server.setJavaProfile();
		assertEquals(204, server.openFolder(directory).statusCode());
		HttpResponse<String> project = createProject("jira", "TS", versions);
		assertEquals(201, project.statusCode(), project.body());
		for (int attempt = 0; attempt < 50 && !"2".equals(server.get("api/projects/jira/issues/count").body()); attempt++) {
			server.runWorkerJobs(80);
			Thread.sleep(100);
		}
		server.runWorkerJobs(80);
	}

	@AfterAll
	static void stop() {
		server.close();
		standIn.close();
	}

	/** Returns a scheduling tick later than all before, at which the periodic triggers are due again. */
	private static long nextTick() {
		return System.currentTimeMillis() / 1000 + 3600 * ++hoursAhead;
	}

	private static void write(String path, String content) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	/** A closed subtask of TS-1 updated at the given time. */
	private static String issue(String key, String summary, String updated) {
		return "{\"key\":\"" + key + "\",\"fields\":{\"summary\":\"" + summary + "\",\"status\":{\"name\":\"Done\"},"
				+ "\"resolution\":{\"name\":\"Fixed\"},\"parent\":{\"key\":\"TS-1\"},\"created\":"
				+ "\"2024-01-01T10:00:00.000+0000\",\"updated\":\"" + updated + "\"}}";
	}

	/** Creates a project with the repository and a Jira connector of the projects with the given keys. */
	private static HttpResponse<String> createProject(String name, String projectKeys, File versions) throws Exception {
		return server.post("api/projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],"
				+ "\"profile\":\"Java\",\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":"
				+ "\".*\",\"startDate\":\"1 year\"}]},\"connectors\":[{\"type\":\"Multi-Version File System\","
				+ "\"connectorIdentifierOptionName\":\"Repository identifier\",\"options\":{\"Input directory\":\""
				+ TestServer.json(versions.getAbsolutePath()) + "\",\"Repository identifier\":\"mv\","
				+ "\"Enable branch analysis\":\"true\"}}," + jiraConnector(projectKeys) + "]}");
	}

	private static String jiraConnector(String projectKeys) {
		return "{\"type\":\"Jira\",\"connectorIdentifierOptionName\":\"Issue Connector identifier\",\"options\":"
				+ "{\"Issue Connector identifier\":\"jira\",\"Account\":\"jira\",\"Project keys\":\"" + projectKeys
				+ "\",\"Hide resolved findings in badges\":\"true\",\"Issue update\":\"{\\\"findingsBadgeField\\\":\\\"customfield_10100\\\"}\"}}";
	}

	private static JsonNode json(String path) throws Exception {
		HttpResponse<String> response = server.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return MAPPER.readTree(response.body());
	}

	private static String query(String query) {
		return URLEncoder.encode(query, StandardCharsets.UTF_8);
	}

	/**
	 * The issues of the configured Jira project are imported with their fields, custom fields under their names, links
	 * and parents; those of the other project are not.
	 */
	@Test
	void issuesOfTheProjectWithTheirFields() throws Exception {
		JsonNode bug = json("api/projects/jira/issues/jira%7CTS-1");
		assertEquals("Crash on start", bug.get("subject").asText());
		assertEquals("alice", bug.get("assignee").asText());
		assertEquals("Open", bug.get("status").asText());
		assertFalse(bug.get("closed").asBoolean());
		assertEquals(standIn.url("jira") + "/browse/TS-1", bug.get("url").asText());
		String fields = bug.get("additionalFieldNames").toString() + bug.get("additionalFieldValues");
		assertTrue(fields.contains("Severity") && fields.contains("high") && fields.contains("blocks TS-2"), fields);
		JsonNode subtask = json("api/projects/jira/issues/jira%7CTS-2");
		assertTrue(subtask.get("closed").asBoolean());
		assertEquals("jira|TS-1", subtask.get("parentId").get("internalId").asText());
		assertEquals(404, server.get("api/projects/jira/issues/jira%7COT-1").statusCode());
	}

	/** The issue queries and the stored issue metrics answer from the imported issues. */
	@Test
	void issueQueriesAndMetricsAnswerFromTheIssues() throws Exception {
		JsonNode result = json("api/projects/jira/issue-query?query=" + query("status = Open"));
		assertEquals(1, result.get("resultSize").asInt(), result.toString());
		assertTrue(result.toString().contains("jira|TS-1") && !result.toString().contains("jira|TS-2"), result.toString());
		assertEquals(204, server.post("api/projects/jira/issues/metrics", "{\"name\":\"done\",\"query\":\"closed = true\"}")
				.statusCode());
		assertTrue(server.get("api/projects/jira/issues/queries").body().contains("\"done\""));
		String trend = json("api/projects/jira/issue-query/trend?query=" + query("closed = true")).toString();
		assertTrue(trend.contains("1.0") && !trend.contains("2.0"), trend);
	}

	/** Issue queries take the custom fields by their names, and autocompletion offers them; an unknown field is refused. */
	@Test
	void customFieldsAreQueried() throws Exception {
		String result = json("api/projects/jira/issue-query?query=" + query("Severity = high")).toString();
		assertTrue(result.contains("\"resultSize\":1") && result.contains("jira|TS-1"), result);
		HttpResponse<String> unknown = server.get("api/projects/jira/issue-query?query=" + query("Priority = high"));
		assertEquals(400, unknown.statusCode(), unknown.body());
		assertTrue(unknown.body().contains("Unknown field Priority"), unknown.body());
		String suggestions = json("api/projects/jira/issue-query/autocomplete?token=sev").get("suggestions").toString();
		assertEquals("[\"Severity\"]", suggestions);
	}

	/** The global cache holds the Jira server (its password hidden) and the issues fetched from it. */
	@Test
	void globalCacheHoldsTheFetchedIssues() throws Exception {
		JsonNode configurations = json("api/debug/jira-global-cache");
		assertEquals(standIn.url("jira"), configurations.get(0).get("serverUrl").asText());
		assertEquals("********", configurations.get(0).get("password").asText());
		String issueIds = json("api/debug/jira-global-cache/" + configurations.get(0).get("id").asInt()).toString();
		assertTrue(issueIds.contains("TS-1") && issueIds.contains("TS-2"), issueIds);
	}

	/** The custom fields of a Jira connector are those that Jira marks as custom. */
	@Test
	void customFieldsComeFromJira() throws Exception {
		HttpResponse<String> fields = server.put("api/connectors/custom-fields", jiraConnector("TS"));
		assertEquals(200, fields.statusCode(), fields.body());
		JsonNode customFields = MAPPER.readTree(fields.body()).get("customFields");
		assertEquals(2, customFields.size(), fields.body());
		assertTrue(fields.body().contains("\"customfield_10100\"") && fields.body().contains("\"Severity\""));
	}

	/** A forced issue update pushes the finding counts of the issue into the configured Jira field. */
	@Test
	void forcedIssueUpdateIsReceivedByJira() throws Exception {
		write("jira/issues/TS-1.json", TS_1);
		assertEquals(204, server.post("api/projects/jira/debug/issue-badge-update?issue-id=jira%7CTS-1", "").statusCode());
		server.runWorkerJobs(20);
		JsonNode updated = MAPPER.readTree(new File(folder, "jira/issues/TS-1.json")).get("fields");
		assertEquals("0 added, 0 in changed code, 0 removed findings", updated.path("customfield_10100").asText(),
				updated.toString());
	}

	/** A new commit of an issue's branch pushes the issue's finding counts into Jira once its jobs are done. */
	@Test
	void newCommitOfAnIssueBranchUpdatesTheIssue() throws Exception {
		write("jira/issues/TS-1.json", TS_1);
		writeVersion(new File(directory, "versions"), "TS-1_" + (FIRST + 7_200_000) + "_TS-1." + (FIRST + 3_600_000),
				"A.java", "class A {\n\tint b;\n}\n");
		long tick = nextTick();
		server.runWorkerJobs(80, () -> tick);
		JsonNode updated = MAPPER.readTree(new File(folder, "jira/issues/TS-1.json")).get("fields");
		assertEquals("0 added, 0 in changed code, 0 removed findings", updated.path("customfield_10100").asText());
	}

	/** The finding churn and badge of a Jira issue answer with the connector's setting for resolved findings. */
	@Test
	void findingChurnAndBadgeOfAJiraIssue() throws Exception {
		assertTrue(json("p/jira/issue-finding-churn/TS-1").has("addedFindings"));
		HttpResponse<String> badge = server.send(server.request("api/projects/jira/issues/jira%7CTS-1/findings-badge")
				.header("Accept", "image/svg+xml"));
		assertEquals(200, badge.statusCode(), badge.body());
		assertTrue(badge.body().startsWith("<svg"), badge.body());
	}

	/** A later import takes the issues changed since the last one. */
	@Test
	void changedIssuesAreImportedAgain() throws Exception {
		write("jira/issues/TS-2.json", issue("TS-2", "Fix the parser again", "2030-01-01T10:00:00.000+0000"));
		long tick = nextTick();
		server.runWorkerJobs(20, () -> tick);
		assertEquals("Fix the parser again", json("api/projects/jira/issues/jira%7CTS-2").get("subject").asText());
	}

	/** A connector of a Jira project that the account's user cannot access is refused. */
	@Test
	void inaccessibleJiraProjectIsRefused() throws Exception {
		HttpResponse<String> project = createProject("refused", "TS,XY", new File(directory, "versions"));
		assertEquals(400, project.statusCode(), project.body());
		assertTrue(project.body().contains("XY does not exist"), project.body());
	}
}

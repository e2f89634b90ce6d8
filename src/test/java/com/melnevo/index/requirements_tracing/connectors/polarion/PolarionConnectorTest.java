package com.melnevo.index.requirements_tracing.connectors.polarion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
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
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.service.TestServer;

/**
 * The spec items of a project's Polarion connector, imported from the tracker stand-in that serves a folder made by
 * the test: the Polarion project PRJ with two requirements (PRJ-2 a child of PRJ-1) and a test case PRJ-3 that
 * verifies PRJ-2 and relates to PRJ-1; the connector includes the "verifies" role only.
 */
class PolarionConnectorTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static File folder;

	private static TrackerServerStandIn standIn;

	private static TestServer server;

	@BeforeAll
	static void createProject() throws Exception {
		folder = new File(directory, "trackers");
		write("accounts.json", "{\"user\":\"token\"}");
		for (String project : new String[] { "PRJ", "NEW" }) {
			write("polarion/" + project + "/types.json", "[{\"id\":\"requirement\",\"name\":\"Requirement\"},"
					+ "{\"id\":\"testcase\",\"name\":\"Test Case\"}]");
			write("polarion/" + project + "/link-roles.json", "[{\"id\":\"parent\",\"name\":\"has parent\",\"oppositeName\":"
					+ "\"is parent of\"},{\"id\":\"verifies\",\"name\":\"verifies\",\"oppositeName\":\"is verified by\"},"
					+ "{\"id\":\"relates_to\",\"name\":\"relates to\",\"oppositeName\":\"is related to\"}]");
			write("polarion/" + project + "/custom-fields.json", "[{\"id\":\"asil\",\"name\":\"ASIL\"}]");
		}
		workItem("PRJ-1", "requirement", "Start quickly", ",\"asil\":\"B\"");
		workItem("PRJ-2", "requirement", "Load the settings", ",\"resolution\":\"done\"", "parent/PRJ/PRJ-1");
		workItem("PRJ-3", "testcase", "Settings test", "", "verifies/PRJ/PRJ-2", "relates_to/PRJ/PRJ-1");
		standIn = new TrackerServerStandIn(0, folder);

		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		assertEquals(200, server.addAccount("polarion", standIn.url("polarion"), "user", "token").statusCode());
		assertEquals(200, server.addAccount("wrong", standIn.url("polarion"), "user", "other").statusCode());
		server.setJavaProfile();
		HttpResponse<String> project = createProject("polarion", "polarion");
		assertEquals(201, project.statusCode(), project.body());
		for (int attempt = 0; attempt < 50 && !"3".equals(server.get("api/projects/polarion/spec-items/count").body()); attempt++) {
			server.runWorkerJobs(20);
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() {
		server.close();
		standIn.close();
	}

	private static void write(String path, String content) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	/** Writes a work item of PRJ with the given further attributes and links ("role/project/target"). */
	private static void workItem(String id, String type, String title, String attributes, String... links)
			throws Exception {
		StringBuilder linkData = new StringBuilder();
		for (String link : links) {
			linkData.append(linkData.isEmpty() ? "" : ",").append("{\"type\":\"linkedworkitems\",\"id\":\"PRJ/")
					.append(id).append("/").append(link).append("\"}");
		}
		write("polarion/PRJ/workitems/" + id + ".json", "{\"type\":\"workitems\",\"id\":\"PRJ/" + id + "\","
				+ "\"attributes\":{\"title\":\"" + title + "\",\"type\":\"" + type + "\",\"status\":\"open\","
				+ "\"created\":\"2024-01-01T10:00:00.000Z\",\"updated\":\"2024-01-02T10:00:00.000Z\"" + attributes
				+ "},\"relationships\":{\"author\":{\"data\":{\"type\":\"users\",\"id\":\"alice\"}},\"assignee\":{\"data\":"
				+ "[{\"type\":\"users\",\"id\":\"bob\"},{\"type\":\"users\",\"id\":\"carol\"}]},\"linkedWorkItems\":"
				+ "{\"data\":[" + linkData + "]}}}");
	}

	private static HttpResponse<String> createProject(String name, String account) throws Exception {
		return server.post("api/projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],\"profile\":"
				+ "\"Java\",\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\","
				+ "\"startDate\":\"1 year\"}]},\"connectors\":[" + polarion(account, "PRJ") + "]}");
	}

	private static String polarion(String account, String projectId) {
		return "{\"type\":\"Polarion\",\"connectorIdentifierOptionName\":\"Connector identifier\",\"options\":"
				+ "{\"Connector identifier\":\"reqs\",\"Account\":\"" + account + "\",\"Project ID\":\"" + projectId
				+ "\",\"Included work item link roles\":\"verifies, is verified by\"}}";
	}

	private static String get(String path) throws Exception {
		HttpResponse<String> response = server.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	private static String query(String query) {
		return URLEncoder.encode(query, StandardCharsets.UTF_8);
	}

	/**
	 * The work items are spec items with their type, assignees and custom fields; their links come in both directions,
	 * those of roles the connector does not include left out, and the parent links make the parents.
	 */
	@Test
	void workItemsAreSpecItemsWithTheirLinks() throws Exception {
		JsonNode requirement = MAPPER.readTree(get("api/projects/polarion/spec-items/reqs%7CPRJ-2"));
		assertEquals("Load the settings", requirement.get("subject").asText());
		assertEquals("Requirement", requirement.get("typeInfo").get("type").asText());
		assertEquals("bob", requirement.get("assignee").asText());
		assertEquals("[\"carol\"]", requirement.get("additionalAssignees").toString());
		assertTrue(requirement.get("closed").asBoolean());
		assertEquals("Start quickly", requirement.get("parentInfos").get(0).get("subject").asText());
		JsonNode verifiedBy = requirement.get("resolvedRequirementLinks").get("is verified by").get(0);
		assertEquals("reqs|PRJ-3", verifiedBy.get("linkedItemId").get("internalId").asText());
		assertEquals("Settings test", verifiedBy.get("linkedItemSubject").asText());
		String testCase = get("api/projects/polarion/spec-items/reqs%7CPRJ-3");
		assertTrue(testCase.contains("\"verifies\"") && !testCase.contains("relates to"), testCase);
		assertTrue(get("api/projects/polarion/spec-items/reqs%7CPRJ-1").contains("\"ASIL\""));
	}

	/** The spec item queries, stored ones too, answer from the imported work items, by their custom fields too. */
	@Test
	void specItemQueriesAnswerFromTheWorkItems() throws Exception {
		String result = get("api/projects/polarion/spec-item-query?query=" + query("type = Requirement"));
		assertTrue(result.contains("\"resultSize\":2") && !result.contains("\"idAsString\":\"reqs|PRJ-3\""), result);
		String asil = get("api/projects/polarion/spec-item-query?query=" + query("ASIL = B"));
		assertTrue(asil.contains("\"resultSize\":1") && asil.contains("\"idAsString\":\"reqs|PRJ-1\""), asil);
		assertEquals(204, server.post("api/projects/polarion/spec-items/queries",
				"{\"name\":\"tests\",\"query\":\"type = 'Test Case'\"}").statusCode());
		assertTrue(get("api/projects/polarion/spec-items/queries").contains("\"tests\""));
	}

	/** The graph has a node per spec item and one edge per link, the two directions of a role merged. */
	@Test
	void graphOfTheSpecItems() throws Exception {
		JsonNode graph = MAPPER.readTree(get("api/projects/polarion/spec-items/graph?query="));
		assertEquals(2, graph.get("nodes").get("Requirement: requirement").size(), graph.toString());
		assertEquals(1, graph.get("nodes").get("Test Case: testcase").size(), graph.toString());
		assertEquals(1, graph.get("links").get("has parent/is parent of").size(), graph.toString());
		assertEquals(1, graph.get("links").get("verifies/is verified by").size(), graph.toString());
		assertFalse(graph.get("links").has("relates to"), graph.toString());
	}

	/**
	 * The schema of the imported project is cached by the import; that of another project is fetched from the server
	 * when asked for, and then cached.
	 */
	@Test
	void schemaFromTheServer() throws Exception {
		GlobalStorageSystem global = server.getServer().getIndexLayer().openGlobalStorageSystem();
		assertEquals("ASIL", global.openGlobalIndex(PolarionCustomFieldIndex.class).getValue("PRJ").get(0).getName());
		String types = server.put("api/spec-items/polarion/polarion/work-items/types", polarion("polarion", "NEW")).body();
		assertTrue(types.contains("\"Test Case\"") && types.contains("\"errorMessage\":\"\""), types);
		String fields = server.put("api/connectors/custom-fields", polarion("polarion", "NEW")).body();
		assertTrue(fields.contains("\"asil\""), fields);
		assertEquals(1, global.openGlobalIndex(PolarionCustomFieldIndex.class).getValue("NEW").size());
	}

	/** A connector whose account's access token the server refuses is refused. */
	@Test
	void refusedAccessTokenRefusesTheConnector() throws Exception {
		HttpResponse<String> project = createProject("refused", "wrong");
		assertEquals(400, project.statusCode(), project.body());
		assertTrue(project.body().contains("refused the access token"), project.body());
	}
}

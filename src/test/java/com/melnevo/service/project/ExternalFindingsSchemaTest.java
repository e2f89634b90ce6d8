/*
 * Drives the server's external findings groups and descriptions over HTTP. It covers creating,
 * renaming, deleting, the legacy PUT forms, and an export archive imported back after its entries
 * are removed. One test follows a custom rule from a group into the language rules, a profile, a
 * project's findings schema and the type of an uploaded finding. All tests share one server
 * started over a source directory with A.java, so groups and descriptions made by one test stay in
 * place for the others unless they are deleted.
 */
package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** External findings groups and descriptions through the running server: CRUD, legacy forms, export and import. */
class ExternalFindingsSchemaTest {

	/**
	 * Static, so the server and its source file live in one directory for the whole class.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// A.java is the file that an uploaded external finding is attached to later.
		server = TestServer.startWithSourceFile(directory, "A.java", "class A {\n}\n");
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Returns the JSON of a description of the given type. */
	private static String description(String typeId, String enablement) {
		// Builds the name and description from the type id, so "lint-1" gives "Rule lint-1" and
		// "Checks lint-1". The findings test looks for these texts. `enablement` is passed through
		// as given, for example "RED" or "YELLOW".
		return "{\"typeId\":\"" + typeId + "\",\"name\":\"Rule " + typeId + "\",\"description\":\"Checks " + typeId
				+ "\",\"enablement\":\"" + enablement + "\"}";
	}

	@Test
	void groupAndDescriptionAreCreatedUpdatedAndDeleted() throws Exception {
		// The group's mapping is a regular expression over type ids; "lint-.*" covers the
		// description "lint-1" created next.
		assertEquals(204, server.post("api/external-findings/groups",
				"{\"groupName\":\"Lint\",\"mapping\":\"lint-.*\"}").statusCode());
		assertEquals(204, server.post("api/external-findings/descriptions", description("lint-1", "RED")).statusCode());
		assertTrue(server.get("api/external-findings/groups").body().contains("{\"groupName\":\"Lint\""));

		// A PUT under the type id replaces the description, turning its enablement from RED to
		// YELLOW.
		assertEquals(204,
				server.put("api/external-findings/descriptions/lint-1", description("lint-1", "YELLOW")).statusCode());
		assertTrue(server.get("api/external-findings/descriptions").body().contains("\"enablement\":\"YELLOW\""));
		// A PUT that tries to rename the group "Lint" to "Other" is refused with 400.
		assertEquals(400, server.put("api/external-findings/groups/Lint",
				"{\"groupName\":\"Other\",\"mapping\":\"lint-.*\"}").statusCode());

		// The description is deleted before its group.
		assertEquals(204, server.delete("api/external-findings/descriptions/lint-1").statusCode());
		assertEquals(204, server.delete("api/external-findings/groups/Lint").statusCode());
		// After the deletion the group list is empty, and a second deletion of the same group
		// answers 404.
		assertEquals("[]", server.get("api/external-findings/groups").body());
		assertEquals(404, server.delete("api/external-findings/groups/Lint").statusCode());
	}

	/**
	 * A custom group's rule enters the language rules, a profile and the project made with it: its rules and its
	 * findings schema, where an uploaded finding of the rule finds its type.
	 */
	@Test
	void customGroupEntersProfileRulesAndProject() throws Exception {
		assertEquals(204, server.post("api/external-findings/groups",
				"{\"groupName\":\"Style\",\"mapping\":\"style-.*\"}").statusCode());
		assertEquals(204, server.post("api/external-findings/descriptions", description("style-1", "RED")).statusCode());
		// The narrower mapping "style-[0-9]" still matches "style-1", so the rule stays in the
		// group after the update.
		assertEquals(204, server.put("api/external-findings/groups/Style",
				"{\"groupName\":\"Style\",\"mapping\":\"style-[0-9]\"}").statusCode());

		String rules = server.get("api/language-rules?languages=JAVA&tools=CUSTOM").body();
		assertTrue(rules.contains("\"internalName\":\"style-1\"") && rules.contains("\"Style\""), rules);
		// The profile selects the group "Style" under the "Code Anomalies" quality indicator and
		// sets "style-1" to YELLOW, overriding the RED of its description.
		HttpResponse<String> profile = server.post("api/analysis-profiles", "{\"name\":\"Custom\",\"languages\":"
				+ "[\"JAVA\"],\"tools\":[\"CUSTOM\"],\"qualityIndicators\":[{\"name\":\"Code Anomalies\",\"groups\":"
				+ "[{\"name\":\"Style\",\"options\":{\"style-1\":\"YELLOW\"}}]}]}");
		assertEquals(204, profile.statusCode(), profile.body());
		assertEquals(201, server.createFileSystemProject("custom", "Custom", new File(directory, "sources"), "files",
				false).statusCode());
		String projectRules = server.get("api/language-rules/custom?languages=JAVA&tools=CUSTOM").body();
		assertTrue(projectRules.contains("\"internalName\":\"style-1\""), projectRules);
		// the tool's configuration put the rule into the project's findings schema
		assertTrue(server.post("api/projects/custom/finding-type-descriptors", "[\"Custom External Findings/style-1\"]")
				.body().contains("\"name\":\"Rule style-1\",\"description\":\"Checks style-1\""));

		// Findings can only be uploaded once the worker jobs have created the "default" branch.
		server.runWorkerJobsUntil(() -> server.get("api/projects/custom/branches").body().contains("default"), 40);
		assertEquals(204, server.post("api/projects/custom/external-analysis/session/auto-create/external-findings"
				+ "?partition=lint&t=default:HEAD", "[{\"path\":\"A.java\",\"findings\":[{\"findingTypeId\":"
				+ "\"style-1\",\"message\":\"too long\",\"startLine\":1,\"endLine\":1}]}]").statusCode());
		server.runWorkerJobsAfterNextTick(20);
		String findings = server.get("api/projects/custom/findings/list/with-count?t=default:HEAD&uniform-path=A.java")
				.body();
		// The finding's type name comes from the description of "style-1", which proves that the
		// uploaded finding found its type in the project's schema.
		assertTrue(findings.contains("\"typeName\":\"Rule style-1\""), findings);
	}

	@Test
	void legacyFormsCreateGroupAndDescription() throws Exception {
		// The legacy PUT forms take the name or type id in the path and answer 200 where the
		// current services answer 204.
		assertEquals(200, server.put("external-findings-group/Legacy",
				"{\"groupName\":\"Legacy\",\"mapping\":\"legacy-.*\"}").statusCode());
		assertEquals(200,
				server.put("external-findings-description/legacy-1", description("legacy-1", "RED")).statusCode());
		assertTrue(server.get("api/external-findings/groups").body().contains("\"Legacy\""));
		assertTrue(server.get("api/external-findings/descriptions").body().contains("\"legacy-1\""));
	}

	@Test
	void exportedSchemaIsImportedAgain() throws Exception {
		assertEquals(204, server.post("api/external-findings/groups",
				"{\"groupName\":\"Exported\",\"mapping\":\"exported-.*\"}").statusCode());
		assertEquals(204,
				server.post("api/external-findings/descriptions", description("exported-1", "RED")).statusCode());
		// Fetched with a plain `HttpClient` and a byte-array body handler, because the archive is
		// binary and the helpers return the body as a string.
		byte[] archive = HttpClient.newHttpClient()
				.send(server.request("api/external-findings/export").GET().build(),
						HttpResponse.BodyHandlers.ofByteArray())
				.body();

		// Both entries are deleted first, so only the import can bring them back.
		assertEquals(204, server.delete("api/external-findings/descriptions/exported-1").statusCode());
		assertEquals(204, server.delete("api/external-findings/groups/Exported").statusCode());
		// The archive is sent as the multipart field "external-findings" with a .zip file name.
		assertEquals(204, server.postFile("api/external-findings/import", "external-findings",
				"custom-findings-descriptions.zip", archive).statusCode());
		assertTrue(server.get("api/external-findings/groups").body().contains("\"Exported\""));
		assertTrue(server.get("api/external-findings/descriptions").body().contains("\"exported-1\""));
	}
}

package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.writeVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The issues of a project's "Commit Message Issues" connector: a multi-version file system repository whose version
 * folders lie on branches named after issues ("TS-1_..."), so that their commit messages name them. After the worker
 * jobs, the issues, their commits and their affected files answer from these commits.
 */
class CommitMessageIssuesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	/** The commits, in their order: one on the default branch, two naming TS-1, one naming ts-2. */
	private static final long FIRST = System.currentTimeMillis() - 3 * 86_400_000L;

	private static final long TS1_FIRST = FIRST + 3_600_000;

	private static final long TS1_SECOND = FIRST + 7_200_000;

	private static final long TS2 = FIRST + 10_800_000;

	@BeforeAll
	static void createProjectAndRunItsJobs() throws Exception {
		File versions = new File(directory, "versions");
		writeVersion(versions, Long.toString(FIRST), "A.java", "class A {}\n");
		writeVersion(versions, "TS-1_" + TS1_FIRST + "_default." + FIRST, "A.java", "class A {}\n");
		writeVersion(versions, "TS-1_" + TS1_FIRST + "_default." + FIRST, "B.java", "class B {}\n");
		writeVersion(versions, "TS-1_" + TS1_SECOND, "A.java", "class A {}\n");
		writeVersion(versions, "TS-1_" + TS1_SECOND, "B.java", "class B {\n\tint b;\n}\n");
		writeVersion(versions, "ts-2_" + TS2 + "_default." + FIRST, "A.java", "class A {\n\tint a;\n}\n");
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		assertEquals(204, server.openFolder(directory).statusCode());
		HttpResponse<String> project = server.post("api/projects", "{\"name\":\"Issues\",\"publicIds\":[\"issues\"],"
				+ "\"profile\":\"Java\",\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":"
				+ "\".*\",\"startDate\":\"1 year\"}]},\"connectors\":[{\"type\":\"Multi-Version File System\","
				+ "\"connectorIdentifierOptionName\":\"Repository identifier\",\"options\":{\"Input directory\":\""
				+ versions.getAbsolutePath() + "\",\"Repository identifier\":\"mv\",\"Enable branch analysis\":\"true\"}},"
				+ "{\"type\":\"Commit Message Issues\",\"connectorIdentifierOptionName\":\"Issue Connector identifier\","
				+ "\"options\":{\"Issue Connector identifier\":\"msg\","
				+ "\"Issue ID pattern in commit messages\":\"(TS-\\\\d+)\"}}]}");
		assertEquals(201, project.statusCode(), project.body());
		// The scheduler learns of the new project asynchronously: run the jobs until the issues are extracted.
		for (int attempt = 0; attempt < 50 && "0".equals(server.get("api/projects/issues/issues/count").body()); attempt++) {
			server.runWorkerJobs(80);
			Thread.sleep(100);
		}
		server.runWorkerJobs(80);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static JsonNode json(String path) throws Exception {
		HttpResponse<String> response = server.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return MAPPER.readTree(response.body());
	}

	/**
	 * The issues are those that the commit messages name, matched ignoring case and upper-cased, created at their
	 * first commit; the commit naming none gives none.
	 */
	@Test
	void issuesAreTheIdsNamedByCommitMessages() throws Exception {
		List<String> ids = new ArrayList<>();
		json("api/projects/issues/issues/ids").forEach(id -> ids.add(id.get("internalId").asText()));
		ids.sort(null);
		assertEquals(List.of("msg|TS-1", "msg|TS-2"), ids);
		JsonNode issue = json("api/projects/issues/issues/msg%7CTS-1");
		assertEquals(TS1_FIRST, issue.get("created").asLong(), issue.toString());
		assertEquals(TS1_SECOND, issue.get("updated").asLong(), issue.toString());
		assertTrue(json("api/projects/issues/issues").toString().contains("TS-2"));
	}

	/** The commits of an issue are the commits whose messages name it; an unknown issue is not found. */
	@Test
	void commitsByIssue() throws Exception {
		List<String> commits = new ArrayList<>();
		json("api/projects/issues/issues/msg%7CTS-1/commits")
				.forEach(commit -> commits.add(commit.get("branchName").asText() + ":" + commit.get("timestamp").asLong()));
		commits.sort(null);
		assertEquals(List.of("TS-1:" + TS1_FIRST, "TS-1:" + TS1_SECOND), commits);
		assertEquals(404, server.get("api/projects/issues/issues/msg%7CTS-3/commits").statusCode());
	}

	/** The affected files of an issue are the files its commits changed. */
	@Test
	void affectedFilesOfAnIssue() throws Exception {
		String files = json("api/projects/issues/issues/msg%7CTS-1/affected-files").toString();
		assertTrue(files.contains("B.java") && !files.contains("A.java"), files);
		String otherFiles = json("api/projects/issues/issues/msg%7CTS-2/affected-files").toString();
		assertTrue(otherFiles.contains("A.java") && !otherFiles.contains("B.java"), otherFiles);
	}

	/** An issue tracker connector other than Jira is accepted for custom fields and has none. */
	@Test
	void commitMessageConnectorHasNoCustomFields() throws Exception {
		HttpResponse<String> fields = server.put("api/connectors/custom-fields", "{\"type\":\"Commit Message Issues\","
				+ "\"connectorIdentifierOptionName\":\"Issue Connector identifier\",\"options\":"
				+ "{\"Issue Connector identifier\":\"msg\",\"Issue ID pattern in commit messages\":\"(TS-\\\\d+)\"}}");
		assertEquals(200, fields.statusCode(), fields.body());
		JsonNode result = MAPPER.readTree(fields.body());
		assertEquals("", result.get("errorMessage").asText(), fields.body());
		assertEquals(0, result.get("customFields").size(), fields.body());
	}
}

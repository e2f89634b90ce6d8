package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * A project with a Git connector on a local repository of the test, analyzed by the worker jobs (behind the licence
 * check): its commits on the default branch and on a branch forked from it, with their files.
 */
class GitAnalysisTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Two days ago, in seconds. */
	private static final long START = System.currentTimeMillis() / 1000 - 2 * 86_400;

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void analyzeRepository() throws Exception {
		try (GitTestRepository repository = new GitTestRepository(new File(directory, "repo"))) {
			repository.commit("A.java", "class A {}\n", "first", START);
			repository.checkout("feature");
			repository.commit("C.java", "class C {}\n", "feature", START + 3_600);
			repository.checkout("master");
			repository.commit("A.java", "class A {\n\tint x;\n}\n", "second", START + 7_200);
		}
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		server.openFolder(directory);
		assertEquals(200, server.addAccount("repo", new File(directory, "repo").getAbsolutePath(), "", "").statusCode());
		assertEquals(201, server.post("api/projects", project("git", "Git", "\"Account\":\"repo\"")).statusCode());
		server.runWorkerJobsAfterNextTick(200);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Returns the JSON of a project with one connector of the type with the given options, on all branches. */
	static String project(String id, String type, String options) {
		return "{\"name\":\"" + id + "\",\"publicIds\":[\"" + id + "\"],\"profile\":\"Java\","
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]},"
				+ "\"connectors\":[{\"type\":\"" + type + "\",\"connectorIdentifierOptionName\":\"Repository identifier\","
				+ "\"options\":{" + options + ",\"Repository identifier\":\"repo\",\"Enable branch analysis\":\"true\","
				+ "\"Polling interval\":\"1\"}}]}";
	}

	/** Returns the JSON answer of the GET. */
	static JsonNode json(TestServer server, String path) throws Exception {
		var response = server.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return MAPPER.readTree(response.body());
	}

	@Test
	void commitsAndBranchesOfTheRepositoryAreAnalyzed() throws Exception {
		assertEquals("[\"feature\",\"master\"]", json(server, "api/projects/git/branches").get("liveBranches").toString());
		assertEquals(3, json(server, "api/projects/git/repository-logs").size());
		assertEquals("class A {\n\tint x;\n}\n",
				json(server, "api/projects/git/content?uniform-path=A.java").get("text").asText());
		assertEquals("class C {}\n",
				json(server, "api/projects/git/content?uniform-path=C.java&t=feature:HEAD").get("text").asText());
	}
}

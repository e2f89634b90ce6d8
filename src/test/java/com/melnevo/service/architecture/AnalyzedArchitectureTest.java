package com.melnevo.service.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Dependencies, architecture uploads and exception hierarchies of an analyzed project; the analysis runs as worker jobs behind the
 * licence check.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AnalyzedArchitectureTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalyzedProject() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		write(new File(sources, "A.java"), "public class A extends AppException {\n\tB b = new B();\n}\n", 1_000_000);
		write(new File(sources, "B.java"), "public class B {\n}\n", 1_000_000);
		write(new File(sources, "AppException.java"), "public class AppException extends Exception {\n}\n", 1_000_000);
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201, server.createFileSystemProject("files", "Java (default)", sources, "fs", true).statusCode());
		runJobs();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * A file depends on the file of a type it names, and that file has it as inverse dependency; once the file no
	 * longer names the type, the next commit drops the dependency.
	 */
	@Test
	void elementDependencies() throws Exception {
		assertEquals("[AppException.java, B.java]", dependencyPaths("A.java"), "dependencies of A.java");
		assertEquals("[A.java]", dependencyPaths("B.java?inverse=true"), "inverse dependencies of B.java");
		assertEquals("[]", dependencyPaths("B.java"), "dependencies of B.java");

		write(new File(directory, "sources/A.java"), "public class A extends AppException {\n}\n", 5_000_000);
		runJobs();
		assertEquals("[AppException.java]", dependencyPaths("A.java"), "dependencies of the changed A.java");
		assertEquals("[]", dependencyPaths("B.java?inverse=true"), "inverse dependencies of B.java after the change");
	}

	/** The editor's architecture is downloaded as an XML file named after its root component. */
	@Test
	void architectureEditorDownload() throws Exception {
		String architecture = architecture("ignored", "core");
		String data = architecture.substring(architecture.indexOf("\"architecture\":") + 15, architecture.length() - 1);
		HttpResponse<String> download = server.send(server.request("api/projects/files/architectures/download")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers
						.ofString("architectureData=" + URLEncoder.encode(data, StandardCharsets.UTF_8))));
		assertEquals(200, download.statusCode(), download.body());
		assertEquals("attachment; filename=\"root.architecture\"",
				download.headers().firstValue("Content-Disposition").orElse(""));
		assertTrue(download.body().contains("<component name=\"core\""), download.body());
	}

	/**
	 * An uploaded architecture waits for its analysis; an architecture whose component names repeat is refused and
	 * adds nothing.
	 */
	@Test
	void architectureUpload() throws Exception {
		HttpResponse<String> upload = server.put("api/projects/files/architectures?t=default:2000000",
				architecture("arch/layers.architecture", "core"));
		assertEquals(204, upload.statusCode(), upload.body());
		HttpResponse<String> invalid = server.put("api/projects/files/architectures?t=default:3000000",
				architecture("arch/twice.architecture", "core", "core"));
		assertNotEquals(204, invalid.statusCode(), invalid.body());
		assertEquals("{\"arch/layers.architecture\":\"ADD\"}",
				json(server.get("api/projects/files/architecture-analysis-progress")).toString());
	}

	/**
	 * The worker jobs assess an uploaded architecture on the project's code: its analysis is no longer pending, the
	 * assessment maps the types to the components, and a dependency between components without a policy is a
	 * violation; the assessment stays after later commits of the code, and once the architecture is deleted, it is
	 * gone.
	 */
	@Test
	void uploadedArchitectureIsAssessed() throws Exception {
		String component = "{\"name\":\"%s\",\"position\":{\"x\":0,\"y\":0},\"dimension\":{\"width\":10,"
				+ "\"height\":10},\"matchedTypes\":{},\"overlapWarnings\":[],\"codeMappings\":[[\"include\",\"%s\"]]}";
		String architecture = "{\"uniformPath\":\"assessed.architecture\",\"architecture\":{\"root\":{\"name\":\"root\","
				+ "\"position\":{\"x\":0,\"y\":0},\"dimension\":{\"width\":10,\"height\":10},\"matchedTypes\":{},"
				+ "\"overlapWarnings\":[],\"subComponents\":[" + String.format(component, "core", "A") + ","
				+ String.format(component, "base", "AppException|B") + "]},\"orphans\":[],"
				+ "\"findingCreation\":\"UNSELECTED\",\"unsupportedLanguages\":[]}}";
		HttpResponse<String> upload = server.put("api/projects/files/architectures", architecture);
		assertEquals(204, upload.statusCode(), upload.body());
		runJobs();
		assertEquals("{}", json(server.get("api/projects/files/architecture-analysis-progress")).toString());
		JsonNode assessment = json(server.get("api/projects/files/architectures/assessments/assessed.architecture"));
		assertEquals("{\"A\":\"A.java\"}",
				assessment.get("root").get("subComponents").get(0).get("matchedTypes").toString(), assessment.toString());
		assertEquals(1, assessment.get("violationCount").asInt(), assessment.toString());
		JsonNode policy = assessment.get("policies").get(0);
		assertEquals("core->base INVALID [{\"from\":\"A\",\"to\":\"AppException\",\"fromPath\":\"A.java\","
				+ "\"toPath\":\"AppException.java\"}]", policy.get("from").asText() + "->" + policy.get("to").asText() + " "
				+ policy.get("assessmentType").asText() + " " + policy.get("dependencies"), assessment.toString());

		write(new File(directory, "sources/B.java"), "public class B {\n\tint b;\n}\n", 9_000_000);
		runJobs();
		assertEquals(1, json(server.get("api/projects/files/architectures/assessments/assessed.architecture"))
				.get("violationCount").asInt(), "assessment after a later commit");

		HttpResponse<String> deletion = server.delete("api/projects/files/architectures/assessed.architecture");
		assertEquals(204, deletion.statusCode(), deletion.body());
		runJobs();
		HttpResponse<String> deleted = server.get("api/projects/files/architectures/assessments/assessed.architecture");
		assertEquals(204, deleted.statusCode(), deleted.body());
	}

	/**
	 * The exception hierarchy of the analyzed project's language starts at its root exception type; as a DOT graph, each
	 * exception points to its super type.
	 */
	@Test
	void exceptionsHierarchy() throws Exception {
		JsonNode hierarchies = json(server.get("api/projects/files/exceptions-hierarchy/object"));
		assertEquals(1, hierarchies.size(), hierarchies.toString());
		JsonNode root = hierarchies.get(0).get(0);
		assertEquals("Throwable", root.get("name").asText(), root.toString());
		assertEquals("Exception", root.get("children").get(0).get("name").asText(), root.toString());

		JsonNode graphs = json(server.get("api/projects/files/exceptions-hierarchy/graph?isdot=true"));
		assertEquals(1, graphs.size(), graphs.toString());
		assertTrue(graphs.get(0).asText().contains("\"Exception\" -> \"Throwable\";"), graphs.toString());
	}

	/** The paths that the dependencies of the given path (and query) lead to. */
	private static String dependencyPaths(String pathAndQuery) throws Exception {
		List<String> paths = new ArrayList<>();
		json(server.get("api/projects/files/dependencies/" + pathAndQuery))
				.forEach(dependency -> paths.add(dependency.get("dependencyUniformPath").asText()));
		return paths.toString();
	}

	/** An architecture with a root and sub-components of the given names. */
	private static String architecture(String uniformPath, String... componentNames) {
		String component = "{\"name\":\"%s\",\"position\":{\"x\":0,\"y\":0},\"dimension\":{\"width\":10,"
				+ "\"height\":10},\"matchedTypes\":{},\"overlapWarnings\":[]%s}";
		List<String> subComponents = new ArrayList<>();
		for (String name : componentNames) {
			subComponents.add(String.format(component, name, ""));
		}
		return "{\"uniformPath\":\"" + uniformPath + "\",\"architecture\":{\"root\":" + String.format(component,
				"root", ",\"subComponents\":[" + String.join(",", subComponents) + "]")
				+ ",\"orphans\":[],\"findingCreation\":\"UNSELECTED\",\"unsupportedLanguages\":[]}}";
	}

	private static void write(File file, String content, long modified) throws Exception {
		Files.writeString(file.toPath(), content);
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(modified));
	}

	/** Runs the worker jobs after the next scheduling tick (every 10 s) but not the full minute's tick. */
	private static void runJobs() throws Exception {
		server.runWorkerJobsAfterNextTick(100);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}

/*
 * Starts one server with a file-system Java project of three source files, runs the worker jobs
 * once, then uploads two versions of one architecture at explicit times and checks the upload
 * list, that path's commit history and the upload state at a time between the two. The server and
 * temporary folder are static and shared by the class, so set-up must finish the analysis before
 * the test uploads, and the server is closed once after all tests. Architecture JSON is assembled
 * by string formatting, so names passed in go into it verbatim and must not contain quotes.
 */
package com.melnevo.service.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The list of architecture uploads of a project analyzed by the worker jobs behind the licence check.
 */
class ArchitectureUploadListTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * JUnit injects one temporary folder for the whole class, so sources and server data live
	 * until every test has run.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalyzedProject() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		// A extends AppException and creates a B, giving the analysed project dependencies from A
		// to both other files; each file gets the same fixed modification time of 1,000,000 ms.
		write(new File(sources, "A.java"), "public class A extends AppException {\n\tB b = new B();\n}\n", 1_000_000);
		write(new File(sources, "B.java"), "public class B {\n}\n", 1_000_000);
		write(new File(sources, "AppException.java"), "public class AppException extends Exception {\n}\n", 1_000_000);
		// Server data sits beside the sources folder, not inside it, so the project's input
		// directory holds only the three Java files.
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		// A status other than 201 fails set-up here rather than letting the test run against a
		// missing project.
		assertEquals(201, server.createFileSystemProject("files", "Java (default)", sources, "fs", true).statusCode());
		// One run is enough for the initial analysis before any upload is made.
		runJobs();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Each upload of an architecture counts as a commit of it; its commits are listed newest first, and a time shows
	 * the upload made at or before it.
	 */
	@Test
	void uploadedArchitecturesAreListed() throws Exception {
		// Timestamps are given on the default branch in milliseconds: the first version has only
		// the component core.
		assertEquals(204, server.put("api/projects/files/architectures?t=default:2000000",
				architecture("layers.architecture", "core")).statusCode());
		// The second version of the same path adds ui one million ms later.
		HttpResponse<String> second = server.put("api/projects/files/architectures?t=default:3000000",
				architecture("layers.architecture", "core", "ui"));
		assertEquals(204, second.statusCode(), second.body());

		// Two uploads of one path make one entry with two commits, not two entries.
		assertEquals("[{\"uniformPath\":\"layers.architecture\",\"commitCount\":2}]",
				json(server.get("api/projects/files/external-uploads/architectures")).toString());
		JsonNode commits = json(server.get("api/projects/files/external-uploads/architectures/layers.architecture/commits"));
		assertEquals(2, commits.size(), commits.toString());
		// Strictly greater, so the newer upload at 3000000 must come first.
		assertTrue(commits.get(0).get("timestamp").asLong() > commits.get(1).get("timestamp").asLong(),
				commits.toString());
		assertEquals("ADD_EDIT", commits.get(0).get("commitType").asText(), commits.toString());

		// Example: 2500000 lies between the uploads, so the state shown is the one from 2000000,
		// with core and without ui.
		JsonNode first = json(server.get("api/projects/files/external-uploads/architectures/default:2500000"))
				.get("architectureUploadInfo");
		assertEquals("[\"layers.architecture\"]", first.get("uniformPaths").toString(), first.toString());
		String xml = first.get("architectures").get(0).asText();
		assertTrue(xml.contains("core") && !xml.contains("ui"), xml);
	}

	/** An architecture with a root and sub-components of the given names. */
	private static String architecture(String uniformPath, String... componentNames) {
		// The template has two placeholders, the name and a tail; sub-components pass an empty
		// tail, while the root passes its subComponents array.
		String component = "{\"name\":\"%s\",\"position\":{\"x\":0,\"y\":0},\"dimension\":{\"width\":10,"
				+ "\"height\":10},\"matchedTypes\":{},\"overlapWarnings\":[]%s}";
		List<String> subComponents = new ArrayList<>();
		for (String name : componentNames) {
			subComponents.add(String.format(component, name, ""));
		}
		// For example, ("layers.architecture", "core") gives a root holding one sub-component
		// core, with no orphans and findingCreation UNSELECTED.
		return "{\"uniformPath\":\"" + uniformPath + "\",\"architecture\":{\"root\":" + String.format(component,
				"root", ",\"subComponents\":[" + String.join(",", subComponents) + "]")
				+ ",\"orphans\":[],\"findingCreation\":\"UNSELECTED\",\"unsupportedLanguages\":[]}}";
	}

	private static void write(File file, String content, long modified) throws Exception {
		// The content is written first because writing updates the modification time, which the
		// next line then overrides.
		Files.writeString(file.toPath(), content);
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(modified));
	}

	/** Runs the worker jobs after the next scheduling tick (every 10 s) but not the full minute's tick. */
	private static void runJobs() throws Exception {
		server.runWorkerJobsAfterNextTick(100);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		// Checking the status before parsing makes a failure show the response body instead of a
		// JSON parse error.
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}

package org.solmerio.engine.index.repository.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.json;
import static org.solmerio.engine.service.TestServer.write;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.service.TestServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Analysis of projects made through the API with a file system connector (and its multi-version form) on folders of
 * the test, run by the worker jobs behind the licence check; the results are read through the services.
 */
class FileSystemAnalysisTest {

	/** Text of the Java file. */
	private static final String JAVA_TEXT = "public class A {\n\tint f(int x) {\n\t\treturn x + 1;\n\t}\n}\n";

	/** Text of the C file. */
	private static final String C_TEXT = "int g(int y) {\n\treturn y * 2;\n}\n";

	/** JSON reader. */
	private static final ObjectMapper JSON = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	/** The folder of the file system project. */
	private static File sources;

	@BeforeAll
	static void startServer() throws Exception {
		sources = new File(directory, "sources");
		sources.mkdirs();
		write(new File(sources, "A.java"), JAVA_TEXT, 1_000);
		write(new File(sources, "b.c"), C_TEXT, 1_000);
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201,
				server.post("api/projects", configuration("files", "Java", "File System", sources)).statusCode());
		runJobs();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Runs the worker jobs after the next periodic scheduling tick (every ten seconds), at which the connectors
	 * poll their folders.
	 */
	private static void runJobs() throws Exception {
		long tick = PeriodicSchedulingData.TICK_INTERVAL_SECONDS * 1000L;
		long wait = tick - System.currentTimeMillis() % tick;
		// the worker learns of a new project by a message, which needs its moment
		if (wait < 1_000) {
			wait += tick;
		}
		Thread.sleep(wait + 100);
		server.runWorkerJobs(100);
	}

	/**
	 * Returns the JSON of a project configuration with the default profile of the language, whose connector of the
	 * given type reads the folder.
	 */
	private static String configuration(String id, String language, String connector, File folder) {
		return "{\"name\":\"" + id + "\",\"publicIds\":[\"" + id + "\"],\"profile\":\"" + language + " (default)"
				+ "\",\"connectors\":[{\"type\":\"" + connector + "\",\"connectorIdentifierOptionName\":"
				+ "\"Repository identifier\",\"options\":{\"Input directory\":\"" + json(folder.getAbsolutePath())
				+ "\",\"Repository identifier\":\"fs\",\"Polling interval\":\"1\"}}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":"
				+ "[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]}}";
	}

	/** Returns the JSON answer of the GET. */
	private static JsonNode get(String path) throws Exception {
		var response = server.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return JSON.readTree(response.body());
	}

	/** Returns the metric values of the path: files, lines of code, source lines of code, ... */
	private static JsonNode metrics(String project, String path) throws Exception {
		return get("api/projects/" + project + "/metrics?uniform-path=" + path).get("metricValues");
	}

	/** Returns the names of the files in the project's root. */
	private static List<String> files(String project) throws Exception {
		List<String> names = new ArrayList<>();
		get("api/projects/" + project + "/directory?uniform-path=").get("children").forEach(n -> names.add(n.asText()));
		names.sort(null);
		return names;
	}

	/**
	 * The first analysis: the files, their tokens (content and language) and their metrics. Only files of the
	 * profile's languages are analyzed.
	 */
	@Test
	void firstAnalysisHoldsTheFolder() throws Exception {
		assertEquals(List.of("A.java"), files("files"));

		JsonNode content = get("api/projects/files/content?uniform-path=A.java");
		assertEquals(JAVA_TEXT, content.get("text").asText());
		assertEquals("JAVA", content.get("language").asText());

		// files and lines of code of the file and of the root
		assertEquals(1, metrics("files", "A.java").get(0).asInt());
		assertEquals(5, metrics("files", "A.java").get(1).asInt());
		assertEquals(1, metrics("files", "").get(0).asInt());
		assertEquals(5, metrics("files", "").get(1).asInt());
	}

	/** A change in the folder (file changed, added, deleted) is polled as a new commit that the indexes follow. */
	@Test
	void changedFolderIsTheNextCommit() throws Exception {
		File folder = new File(directory, "changing");
		folder.mkdirs();
		write(new File(folder, "a.c"), C_TEXT, 1_000);
		write(new File(folder, "b.c"), C_TEXT, 1_000);
		assertEquals(201,
				server.post("api/projects", configuration("changing", "C", "File System", folder)).statusCode());
		runJobs();
		assertEquals(1, get("api/projects/changing/repository-logs").size());

		String changed = "int g(int y) {\n\tint z = y * 2;\n\treturn z;\n}\n";
		write(new File(folder, "b.c"), changed, 2_000);
		write(new File(folder, "c.c"), C_TEXT, 2_000);
		Files.delete(new File(folder, "a.c").toPath());
		runJobs();

		JsonNode logs = get("api/projects/changing/repository-logs");
		assertEquals(2, logs.size(), logs.toString());
		assertEquals(List.of("b.c", "c.c"), files("changing"));
		assertEquals(changed, get("api/projects/changing/content?uniform-path=b.c").get("text").asText());
		assertEquals(4, metrics("changing", "b.c").get(1).asInt());
	}

	/** The multi-version form: each sub-folder (named by its timestamp) is a commit. */
	@Test
	void multiVersionFoldersAreCommits() throws Exception {
		File folder = new File(directory, "versions");
		long now = System.currentTimeMillis();
		File first = new File(folder, Long.toString(now - 7_200_000));
		File second = new File(folder, Long.toString(now - 3_600_000));
		first.mkdirs();
		second.mkdirs();
		write(new File(first, "b.c"), C_TEXT, 1_000);
		write(new File(second, "b.c"), C_TEXT, 1_000);
		write(new File(second, "c.c"), C_TEXT, 1_000);
		assertEquals(201, server
				.post("api/projects", configuration("versions", "C", "Multi-Version File System", folder)).statusCode());
		runJobs();

		assertEquals(2, get("api/projects/versions/repository-logs").size());
		assertEquals(List.of("b.c", "c.c"), files("versions"));
		// the first commit holds one file
		assertEquals(1, get("api/projects/versions/metrics?uniform-path=&t=default:" + (now - 7_200_000))
				.get("metricValues").get(0).asInt());
	}

	/** A forced rollback to the first commit removes the later commit from the indexes. */
	@Test
	void rollbackReturnsToEarlierCommit() throws Exception {
		File folder = new File(directory, "rollback");
		folder.mkdirs();
		write(new File(folder, "b.c"), C_TEXT, 1_000);
		assertEquals(201,
				server.post("api/projects", configuration("rollback", "C", "File System", folder)).statusCode());
		runJobs();
		long first = get("api/projects/rollback/repository-logs").get(0).get("timestamp").asLong();
		write(new File(folder, "b.c"), "int h;\n", 2_000);
		runJobs();
		assertEquals(2, get("api/projects/rollback/repository-logs").size());

		assertEquals(204, server.send(server.request("api/projects/rollback/debug/force-rollback")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("commit=default:" + first))).statusCode());
		// the folder is as at the first commit again, so a poll before or after the rollback adds no commit
		write(new File(folder, "b.c"), C_TEXT, 1_000);
		runJobs();

		assertEquals(1, get("api/projects/rollback/repository-logs").size());
		assertEquals(C_TEXT, get("api/projects/rollback/content?uniform-path=b.c").get("text").asText());
	}

	/**
	 * Jobs that are due but not run yet show in the execution status (the queue of all projects, with the project's
	 * public ID) and in the project's scheduler status.
	 */
	@Test
	void pendingJobsShowInExecutionStatusAndSchedulerStatus() throws Exception {
		File folder = new File(directory, "pending");
		folder.mkdirs();
		write(new File(folder, "b.c"), C_TEXT, 1_000);
		assertEquals(201,
				server.post("api/projects", configuration("pending", "C", "File System", folder)).statusCode());
		long tick = PeriodicSchedulingData.TICK_INTERVAL_SECONDS * 1000L;
		Thread.sleep(tick - System.currentTimeMillis() % tick + 1_100);
		// one round: the poll is scheduled (and maybe run)
		server.runWorkerJobs(1);

		JsonNode queue = get("api/execution-status/queue");
		List<String> pending = new ArrayList<>();
		queue.forEach(job -> pending.add(job.get("projectName").asText() + " " + job.get("triggerName").asText()));
		assertTrue(pending.contains("pending fs-FileSystemChangeRetriever"), pending.toString());
		String status = server.get("api/projects/pending/debug/scheduler-status").body();
		assertTrue(status.substring(status.indexOf("Scheduled Jobs:")).contains("fs-FileSystemChangeRetriever: "), status);

		runJobs();
		assertEquals(List.of("b.c"), files("pending"));
	}

	/**
	 * Reanalysis drops the project's data and analyzes the folder anew, in its current state: its metrics, metric
	 * table and treemap answer as after the first analysis, also after a new commit and a restart.
	 */
	@Test
	void reanalysisAnalyzesTheFolderAnew() throws Exception {
		File folder = new File(directory, "reanalysis");
		folder.mkdirs();
		write(new File(folder, "b.c"), C_TEXT, 1_000);
		assertEquals(201,
				server.post("api/projects", configuration("reanalysis", "C", "File System", folder)).statusCode());
		runJobs();
		assertMetricsCountFiles(1);
		write(new File(folder, "c.c"), C_TEXT, 2_000);

		assertEquals(204, server.post("api/projects/reanalysis/reanalysis", "").statusCode());
		runJobs();
		runJobs();

		assertEquals(1, get("api/projects/reanalysis/repository-logs").size());
		assertEquals(List.of("b.c", "c.c"), files("reanalysis"));
		assertMetricsCountFiles(2);

		write(new File(folder, "d.c"), C_TEXT, 3_000);
		runJobs();
		assertMetricsCountFiles(3);
		server.restart();
		assertMetricsCountFiles(3);
	}

	/**
	 * Asserts that the metrics, the metric table and the treemap (by lines of code) of the project "reanalysis"
	 * count the given number of its three-line files.
	 */
	private static void assertMetricsCountFiles(int count) throws Exception {
		assertEquals(count, metrics("reanalysis", "").get(0).asInt());
		assertEquals(count, get("api/projects/reanalysis/metrics/table?uniform-path=&configuration-name=Project%20Default")
				.get(0).get("metrics").get(0).get("value").asInt());
		assertEquals(3 * count, get("api/projects/reanalysis/metrics/treemap?uniform-path=&area-metric=1&color-metric=1"
				+ "&width=100").get("area").asInt());
	}

	/** A connector that could never read its folder reports the error and no time of success. */
	@Test
	void failingConnectorHasNoLastSuccess() throws Exception {
		File folder = new File(directory, "gone");
		folder.mkdirs();
		assertEquals(201, server.post("api/projects", configuration("gone", "C", "File System", folder)).statusCode());
		Files.delete(folder.toPath());
		runJobs();

		JsonNode status = get("api/projects/gone/connectors/statuses").get(0);
		assertEquals("ERROR", status.get("status").asText(), status.toString());
		assertTrue(status.get("lastSuccess").isNull(), status.toString());
	}
}

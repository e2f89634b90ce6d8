package com.melnevo.service.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the per-project administration jobs of the running server on a project made through the API and analyzed by
 * the worker jobs behind the licence check: debug dumps, project logs and project stores.
 */
class ProjectDebugServicesTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		Files.writeString(new File(sources, "A.java").toPath(), "public class A {\n\tint f(int x) {\n\t\treturn x + 1;\n"
				+ "\t}\n}\n");
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201, server.createFileSystemProject("shop", "Java (default)", sources, "fs", false).statusCode());
		// the connector polls its folder at the next periodic scheduling tick; the worker learns of a new project
		// by a message, which needs its moment
		long tick = PeriodicSchedulingData.TICK_INTERVAL_SECONDS * 1000L;
		long wait = tick - System.currentTimeMillis() % tick;
		if (wait < 1_000) {
			wait += tick;
		}
		Thread.sleep(wait + 100);
		server.runWorkerJobs(100);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Returns the answer of the GET, which must succeed. */
	private static String text(String path) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Accept", "*/*").GET());
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	/**
	 * The commit tree of the connector's repository holds the analyzed commit, which the commit descriptors list
	 * too; a repository filter that matches no tree leaves the dump empty.
	 */
	@Test
	void commitTreeAndDescriptorsHoldAnalyzedCommit() throws Exception {
		String tree = text("api/projects/shop/debug/commit-tree");
		assertTrue(tree.contains("Commit Tree for Index fs-commit-tree"), tree);
		Matcher node = Pattern.compile("default:(\\d+)@\\1\\(.*PROCESSED\\)").matcher(tree);
		assertTrue(node.find(), tree);
		assertEquals("default@" + node.group(1), text("api/projects/shop/debug/commit-descriptors").trim());
		assertTrue(text("api/projects/shop/debug/commit-tree?xdot=true").startsWith("digraph \"fs-commit-tree\" {"));
		assertEquals("", text("api/projects/shop/debug/commit-tree?repository-id=svn"));
	}

	/**
	 * An external upload session opened on the project is listed among the open sessions; the rollback log and the
	 * pre-commit staging of the project are empty.
	 */
	@Test
	void openSessionIsListedAndNothingWasRolledBackOrStaged() throws Exception {
		HttpResponse<String> session = server.send(server.request(
				"api/projects/shop/external-analysis/session?partition=tests&message=Coverage")
				.POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals(200, session.statusCode(), session.body());
		String sessions = text("api/projects/shop/debug/open-sessions.csv");
		assertTrue(sessions.startsWith("Session ID,Creator,Upload Time,Partition"), sessions);
		assertTrue(sessions.contains(session.body().replace("\"", "") + ",admin,"), sessions);
		assertTrue(sessions.contains(",tests,"), sessions);

		String rollbacks = text("api/projects/shop/debug/rollback-log.csv");
		assertTrue(rollbacks.startsWith("timestamp of execution;rollback ID;"), rollbacks);
		assertEquals(1, rollbacks.split("\n").length, rollbacks);
		assertEquals("", text("api/projects/shop/debug/pre-commit-staging"));
	}

	/**
	 * The project's first commit gave its branch an analysis state before the commit's post-revision triggers were
	 * scheduled: the worker reported no error, and the analysed branch is live.
	 */
	@Test
	void firstCommitAnalysedWithoutWorkerError() throws Exception {
		assertEquals("{\"totalMatches\":0,\"logEntries\":[]}", text("api/logs/worker/errors"));
		assertTrue(text("api/projects/shop/branch-analysis-state/default").contains("\"state\":\"LIVE_ANALYSIS\""));
	}

	/**
	 * The worker log of the project lists the connector's job, counted in the frequencies, and is emptied by the
	 * deletion; the service log of the project lists the requests on it.
	 */
	@Test
	void projectLogsShowJobsAndRequestsOfProject() throws Exception {
		String worker = text("api/projects/shop/logs/worker");
		assertTrue(worker.contains("\"triggerName\":\"fs-FileSystemChangeRetriever\""), worker);
		assertTrue(text("api/projects/shop/logs/worker/frequencies").matches("\\[\\{\"project\":\"shop\",\"info\":[1-9].*"));
		assertEquals("{\"totalMatches\":0,\"logEntries\":[]}", text("api/projects/shop/logs/critical-events"));

		text("api/projects/shop/debug/commit-descriptors");
		String service = text("api/projects/shop/logs/service");
		assertTrue(service.contains("\"target\":\"api/projects/shop/debug/commit-descriptors\""), service);

		assertEquals(204, server.delete("api/projects/shop/logs/worker?level=INFO").statusCode());
		assertEquals("{\"totalMatches\":0,\"logEntries\":[]}", text("api/projects/shop/logs/worker"));
	}

	/**
	 * The store sizes of the project count its commit descriptors; the project's stores exported to a folder are
	 * imported from it again.
	 */
	@Test
	void projectStoresAreSizedExportedAndImported() throws Exception {
		assertTrue(text("api/projects/shop/store-size").matches("(?s)Name;Entries;Key Bytes;Value Bytes\n.*"
				+ "\ncommit-descriptors;[1-9]\\d*;\\d+;\\d+\n.*"));
		String folder = new File(directory, "stores").getAbsolutePath();
		Matcher exported = Pattern.compile("Exported (\\d+) stores with (\\d+) entries").matcher(
				text("api/projects/shop/store-export?store-directory=" + folder));
		assertTrue(exported.find());
		assertTrue(new File(folder, "commit-descriptors.store").isFile());
		HttpResponse<String> imported = server.send(server.request("api/projects/shop/store-import?store-directory="
				+ folder).POST(HttpRequest.BodyPublishers.noBody()));
		assertTrue(imported.body().contains("Imported " + exported.group(1) + " stores with " + exported.group(2)
				+ " entries"), imported.body());
		assertTrue(text("api/projects/shop/debug/commit-descriptors").startsWith("default@"));
	}

	/** The parse log of the analyzed project is readable; an unknown path has no entries. */
	@Test
	void parseLogIsListed() throws Exception {
		assertTrue(text("api/projects/shop/parse-log/all").startsWith("["));
		assertEquals("[]", text("api/projects/shop/parse-log/element?uniform-path=missing.java"));
	}
}

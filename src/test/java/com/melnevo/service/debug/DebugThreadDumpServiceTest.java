package com.melnevo.service.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the thread dumps of the running server. */
class DebugThreadDumpServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * The dump of all threads holds the test's own thread, the HTML dump links each thread to its own dump, and the
	 * dump of one thread holds only that one.
	 */
	@Test
	void threadDumpsShowThreads() throws Exception {
		String all = dump("api/debug/thread-dump", "text/plain");
		assertTrue(all.contains(",main,") && all.contains("qtp"), all);
		String html = dump("api/debug/thread-dump", "text/html");
		assertTrue(html.contains("<a href=\"thread-dump/main\">"), html);
		String main = dump("api/debug/thread-dump/main", "text/plain");
		assertTrue(main.contains(",main,"), main);
		assertTrue(!main.contains("qtp"), main);
	}

	private static String dump(String path, String type) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).setHeader("Accept", type).GET());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}

/*
 * Exercises the debug endpoints on one server that is shared by both tests. Uploading a backup
 * leaves a temporary copy, which is found in the listing by its size, downloaded and deleted. The
 * heap dump is fetched both as a binary download and as an HTML form. Binary bodies use a fresh
 * HttpClient with byte-array or stream handlers, because server.send yields String bodies.
 */
package com.melnevo.service.debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the global debug services of the running server. */
class DebugServicesTest {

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

	/** The copy of an uploaded backup is listed among the temporary files, downloaded and deleted. */
	@Test
	void temporaryFileIsListedDownloadedAndDeleted() throws Exception {
		byte[] upload = "uploaded backup".getBytes(StandardCharsets.UTF_8);
		assertEquals(200, server.postFile("api/backups/import", "backup", "backup.zip", upload).statusCode());
		String files = server.get("api/debug/temporary-files").body();
		// Picks the name whose size equals the 15 upload bytes; this relies on name coming
		// directly before size in the listing JSON.
		Matcher name = Pattern.compile("\"name\":\"([^\"]+)\",\"size\":" + upload.length).matcher(files);
		assertTrue(name.find(), files);

		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(
				server.request("api/debug/temporary-files/" + name.group(1)).header("Accept", "*/*").GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertArrayEquals(upload, download.body());
		assertEquals(204, server.delete("api/debug/temporary-files/" + name.group(1)).statusCode());
		// An empty list here requires that no other temporary files exist on this server.
		assertEquals("[]", server.get("api/debug/temporary-files").body());
		assertEquals(404, server.send(server.request("api/debug/temporary-files/" + name.group(1))
				.header("Accept", "*/*").GET()).statusCode());
	}

	/** The heap dump is a HotSpot heap profile; its page offers the form that asks for it. */
	@Test
	void heapDumpIsHeapProfile() throws Exception {
		HttpResponse<InputStream> dump = HttpClient.newHttpClient().send(server.request("api/debug/heap-dump")
				.header("Accept", "*/*").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("include-dead-objects=false")).build(),
				HttpResponse.BodyHandlers.ofInputStream());
		assertEquals(200, dump.statusCode());
		// Only the 12-byte HPROF header is read; closing the stream drops the rest of the dump.
		try (InputStream in = dump.body()) {
			assertEquals("JAVA PROFILE", new String(in.readNBytes(12), StandardCharsets.US_ASCII));
		}
		// The same path answers a GET that accepts HTML with the form page instead of a dump.
		String page = server.send(server.request("api/debug/heap-dump").setHeader("Accept", "text/html").GET()).body();
		assertTrue(page.contains("name=\"include-dead-objects\""), page);
	}
}

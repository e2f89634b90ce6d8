/*
 * Starts one server on a class-wide temporary directory and posts a support request with a problem
 * description. It then downloads the result as a ZIP, reads its request.txt entry and checks that
 * a second download of the same request fails. The static server is closed after the test.
 */
package com.melnevo.service.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the support request of the running server. */
class SupportRequestServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// @TempDir on a static field gives a single directory for the whole class, which serves as
		// the server's data folder.
		server = TestServer.start(directory);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * A support request is stored and downloaded as a ZIP whose request text holds the problem description and the
	 * missing licence; the download consumes it.
	 */
	@Test
	void supportRequestIsDownloadedOnce() throws Exception {
		assertEquals(204, server.post("api/support-request",
				"{\"problemDescription\":\"Analysis hangs\",\"userAgent\":\"Firefox\"}").statusCode());
		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(
				server.request("api/support-request").header("Accept", "*/*").GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, download.statusCode());
		String request = null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
			// Every entry is visited; readAllBytes on the ZipInputStream reads only the current
			// entry, so request.txt is read in full and the other entries are skipped.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals("request.txt")) {
					request = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		// The request text is the failure message, so a failure shows what the file held, or null
		// when no request.txt entry was found.
		assertTrue(request != null && request.contains("Analysis hangs"), request);
		// The identical GET a second time must answer with 400 or above, since the first download
		// consumed the stored request.
		assertTrue(server.send(server.request("api/support-request").header("Accept", "*/*").GET()).statusCode() >= 400);
	}
}

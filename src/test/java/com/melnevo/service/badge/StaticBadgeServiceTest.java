package com.melnevo.service.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** The static test gap badge, drawn from the segmented badge template, from the running server. */
class StaticBadgeServiceTest {

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(dir);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** The test gap badge shows the given ratio and change counts as SVG. */
	@Test
	void testGapBadgeShowsGivenValues() throws Exception {
		HttpResponse<String> badge = server.send(server.request(
				"api/badges/test-gap/static?ratio=0.25&testedChurn=3&untestedChange=5&untestedAddition=1")
				.header("Accept", "*/*").GET());
		assertEquals(200, badge.statusCode(), badge.body());
		assertTrue(badge.body().startsWith("<svg") && badge.body().contains(">25%</text>")
				&& badge.body().contains("untested additions: 1"), badge.body());
	}
}

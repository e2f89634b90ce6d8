package com.melnevo.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the system services of the running server: health, metrics, version, instance settings, event announcements
 * and the licence information.
 */
class SystemServicesTest {

	private static final String EVENT = "{\"eventId\":\"%s\",\"startIsoDateTime\":\"2026-01-01T00:00\","
			+ "\"endIsoDateTime\":\"2026-02-01T00:00\",\"timezone\":\"UTC\",\"headline\":\"%s\","
			+ "\"description\":\"Down for an hour\",\"learnMoreUrl\":\"%s\"}";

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

	/** The health check finds no valid licence, which makes the whole status critical. */
	@Test
	void healthCheckReportsMissingLicenceAsCritical() throws Exception {
		String status = text("api/health-check");
		assertTrue(status.startsWith("Status summary: CRITICAL"), status);
		assertTrue(status.contains("License Critical: No valid license found!"), status);
		String criticalOnly = text("api/health-check?critical-only=true");
		assertTrue(criticalOnly.contains("License Critical"), criticalOnly);
		assertTrue(!criticalOnly.contains("Disk Ok"), criticalOnly);
	}

	/** The health metrics count the projects and the users that may log in (the administrator) and name the version. */
	@Test
	void healthMetricsCountProjectsAndNameVersion() throws Exception {
		String metrics = text("api/health-metrics");
		assertTrue(metrics.contains("projects.count 0 "), metrics);
		assertTrue(metrics.contains("users.enabled 1 "), metrics);
		assertTrue(metrics.contains("version 8000000 "), metrics);
	}

	/** The Prometheus end-point answers with its help text while it is not enabled by the environment. */
	@Test
	void prometheusEndpointIsDisabledWithoutEnvironment() throws Exception {
		assertTrue(text("api/monitoring/prometheus").startsWith("# Prometheus end-point not enabled"));
	}

	/** The version service names the API version of the server. */
	@Test
	void versionNamesApiVersion() throws Exception {
		assertTrue(server.get("api/version").body().contains("\"apiVersion\":{\"major\":8"));
	}

	/** The monitoring information and the usage data preview describe the instance: version and project count. */
	@Test
	void monitoringInfoAndUsageDataDescribeInstance() throws Exception {
		String monitoring = server.get("api/monitoring-info").body();
		assertTrue(monitoring.contains("\"version\" : \"8.0.0\""), monitoring);
		assertTrue(monitoring.contains("\"projects\" : 0"), monitoring);
		String preview = server.post("api/usage-data/preview", "{}").body();
		assertTrue(preview.contains("\\\"projects\\\" : 0"), preview);
		assertTrue(server.get("service-api-info").body().contains("\"apiVersion\":1"));
	}

	/** The performance trend needs the number of seconds it covers. */
	@Test
	void performanceTrendNeedsItsPeriod() throws Exception {
		assertEquals(400, server.get("api/performance-metrics-trend").statusCode());
		assertEquals("[]", server.get("api/performance-metrics-trend?max-seconds=60").body());
	}

	/** The instance label and the shadow mode show what the server options hold. */
	@Test
	void instanceLabelAndShadowModeFollowServerOptions() throws Exception {
		assertEquals("false", text("api/shadow-mode"));
		assertEquals(204, server.put("api/options/server/ts.instance-label", "{\"label\":\"Staging\"}").statusCode());
		assertEquals(204, server.put("api/options/server/ts.shadow-mode", "{\"enabled\":true}").statusCode());
		assertEquals("Staging", text("api/instance-label"));
		assertEquals("true", text("api/shadow-mode"));
		assertEquals(204, server.put("api/options/server/ts.shadow-mode", "{\"enabled\":false}").statusCode());
	}

	/**
	 * An event announcement is created, read, replaced by the next one stored (a relative link gets a scheme) and
	 * deleted.
	 */
	@Test
	void eventAnnouncementsAreCreatedReplacedAndDeleted() throws Exception {
		String id = server.get("api/event-announcement/unused-id").body().replace("\"", "");
		assertEquals(204, server.put("api/event-announcement/events/" + id,
				EVENT.formatted(id, "Upgrade", "https://example.org")).statusCode());
		assertTrue(server.get("api/event-announcement/events").body().contains("\"headline\":\"Upgrade\""));

		assertEquals(204, server.put("api/event-announcement/events/next",
				EVENT.formatted("next", "Maintenance", "example.org/info")).statusCode());
		String events = server.get("api/event-announcement/events").body();
		assertTrue(events.contains("\"learnMoreUrl\":\"http://example.org/info\""), events);
		assertTrue(!events.contains("Upgrade"), events);

		assertEquals(204, server.delete("api/event-announcement/delete/next").statusCode());
		assertEquals("[]", server.get("api/event-announcement/events").body());
	}

	/** An announcement whose ID differs from the one of its path is not stored. */
	@Test
	void eventAnnouncementWithOtherIdIsRefused() throws Exception {
		int status = server.put("api/event-announcement/events/one", EVENT.formatted("two", "X", "https://x"))
				.statusCode();
		assertTrue(status >= 400, "status " + status);
		assertTrue(!server.get("api/event-announcement/events").body().contains("\"two\""));
	}

	/** The licence information shows that no licence is present, and where it was looked for, also on a reload. */
	@Test
	void licenceInfoShowsNoLicence() throws Exception {
		String info = server.get("api/license-info").body();
		assertTrue(info.contains("\"license\":null"), info);
		assertTrue(info.contains("No license found"), info);
		String reloaded = server.get("api/license-info?reload=true").body();
		assertTrue(reloaded.contains("\"license\":null") && reloaded.contains("No license found"), reloaded);
		assertEquals("[]", server.get("api/license/active-committer-names").body());
	}

	/** Without a declaration of accessibility in the configuration folder, the service answers with no content. */
	@Test
	void missingAccessibilityDeclarationHasNoContent() throws Exception {
		HttpResponse<String> response = server.send(server.request("api/accessibility/declaration?force-reload=true")
				.header("Accept", "*/*").GET());
		assertEquals(204, response.statusCode(), response.body());
	}

	private static String text(String path) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Accept", "text/plain").GET());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}

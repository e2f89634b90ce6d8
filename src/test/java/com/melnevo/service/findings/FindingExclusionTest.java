/*
 * Starts one server with a file system project over a single Java file, waits until its default
 * branch exists, then uploads external findings and sets and removes toleration and false-positive
 * flags through the REST services. Both tests share the server and project. Flag changes only show
 * once the worker jobs ran, so each upload or flag change is followed by runJobsUntil, which polls
 * for the expected state. The second test puts its finding on Cart.java, so the Shop.java list
 * that the first test counts stays at two findings whichever test runs first.
 */
package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tolerating findings and marking them as false positives with a reason, from the running server, on findings
 * uploaded for a project with a file system connector; the staged flags take effect once the worker jobs (behind the
 * licence check) ran.
 */
class FindingExclusionTest {

	/**
	 * Parses response bodies into JSON trees; it holds no per-test state.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * One temporary folder for the whole class. It holds the sources folder the connector reads
	 * and the server's data folder, and it is the folder opened on the server.
	 */
	@TempDir
	static File directory;

	/**
	 * Started once and shared by both tests, so findings and flags from one test remain visible to
	 * the other.
	 */
	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalysedProject() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		// Shop.java exists before the project is created, so the first commit the connector sees
		// already holds it.
		Files.writeString(new File(sources, "Shop.java").toPath(), "class Shop {\n\tint a;\n\tint b;\n}\n");
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		assertEquals(200, server.createDefaultProfiles().statusCode());
		assertEquals(204, server.openFolder(directory).statusCode());
		// The project is named fs, which is the project ID in every API path of this class.
		assertEquals(201, server.createFileSystemProject("fs", "Java (default)", sources, "files", false).statusCode());
		// The branch list names default only after the connector polled the folder and the jobs
		// stored a commit. Both tests rely on that commit for default:HEAD and for the first
		// repository log entry.
		runJobsUntil(() -> server.get("api/projects/fs/branches").body().contains("default"));
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Findings uploaded after the analysed commit show at the head of the branch; a flag of the other kind is refused;
	 * flagged findings show in the list of their kind with the reason, and only there, until the flag is removed.
	 */
	@Test
	void excludedFindingsShowWithTheirReason() throws Exception {
		// The timestamp of the first log entry serves as the commit of the upload, given as
		// t=default:<timestamp>.
		long commit = MAPPER.readTree(server.get("api/projects/fs/repository-logs").body()).get(0).get("timestamp")
				.asLong();
		HttpResponse<String> upload = server.post("api/projects/fs/external-analysis/session/auto-create/"
				+ "external-analysis-import-infos?partition=tool&t=default:" + commit, "{\"infos\":["
				+ findingsInfo("sloppy", 2) + "," + findingsInfo("careless", 3) + "]}");
		assertEquals(204, upload.statusCode(), upload.body());
		// Waits until both uploaded findings show at the head of the default branch.
		runJobsUntil(() -> findings().size() == 2);
		// Which finding gets which flag depends on list order, so both calls must return the
		// findings in the same order.
		String tolerated = findings().get(0).get("id").asText();
		String falsePositive = findings().get(1).get("id").asText();

		// The tolerated service refuses a flag whose type is FALSE_POSITIVE, and its answer names
		// the allowed type.
		HttpResponse<String> mixed = flag("tolerated", "ADD", tolerated, "FALSE_POSITIVE", "mixed");
		assertEquals(400, mixed.statusCode());
		assertTrue(mixed.body().contains("only for findings of Tolerated type"), mixed.body());
		assertEquals(204, flag("tolerated", "ADD", tolerated, "TOLERATION", "legacy code").statusCode());
		assertEquals(204, flag("false-positive", "ADD", falsePositive, "FALSE_POSITIVE", "not a bug").statusCode());
		// Both flags are staged by the PUTs and appear only after the jobs ran, so the test waits
		// for the two lists together.
		runJobsUntil(() -> flagged("tolerated").size() == 1 && flagged("false-positive").size() == 1);
		JsonNode toleration = flagged("tolerated").get(0);
		assertEquals(tolerated, toleration.get("findingId").asText());
		assertEquals("legacy code", toleration.get("rationale").asText());
		JsonNode falsePositiveInfo = flagged("false-positive").get(0);
		assertEquals(falsePositive, falsePositiveInfo.get("findingId").asText());
		assertEquals("not a bug", falsePositiveInfo.get("rationale").asText());

		// Removing takes the same finding and type as adding. Afterwards the tolerated list
		// empties while the false-positive flag stays.
		assertEquals(204, flag("tolerated", "REMOVE", tolerated, "TOLERATION", "legacy code").statusCode());
		runJobsUntil(() -> flagged("tolerated").isEmpty());
		assertEquals(1, flagged("false-positive").size());
	}

	/**
	 * A flag set without a commit applies at the head of the default branch and records who set it when, so the flags
	 * since a commit before it list it.
	 */
	@Test
	void flagWithoutCommitRecordsUserAndTime() throws Exception {
		long commit = MAPPER.readTree(server.get("api/projects/fs/repository-logs").body()).get(0).get("timestamp")
				.asLong();
		// The finding goes into a separate partition, flags, and replace rewrites both uniform
		// paths of the info to Cart.java.
		assertEquals(204, server.post("api/projects/fs/external-analysis/session/auto-create/"
				+ "external-analysis-import-infos?partition=flags&t=default:" + commit, "{\"infos\":["
				+ findingsInfo("sloppy", 2).replace("Shop.java", "Cart.java") + "]}").statusCode());
		String path = "api/projects/fs/findings/list?t=default:HEAD&uniform-path=Cart.java";
		runJobsUntil(() -> MAPPER.readTree(server.get(path).body()).size() == 1);
		String id = MAPPER.readTree(server.get(path).body()).get(0).get("id").asText();
		// Taken before the PUT, so the timestamp the server records for the flag must be at least
		// this value, and from=default:before lists it.
		long before = System.currentTimeMillis();
		// The body carries neither user nor timestamp, so the values checked below must come from
		// the server.
		String body = "{\"findingIds\":[\"" + id + "\"],\"blacklistInfo\":{\"findingId\":\"" + id
				+ "\",\"rationale\":\"fine\",\"type\":\"FALSE_POSITIVE\"}}";

		// No t parameter is given, so the flag applies at the head of the default branch.
		HttpResponse<String> add = server.put("api/projects/fs/findings/false-positive?operation=ADD", body);
		assertEquals(204, add.statusCode(), add.body());
		String since = "api/projects/fs/findings/false-positive?from=default:" + before;
		// Waits until the flag list since the earlier time names the finding.
		runJobsUntil(() -> server.get(since).body().contains(id));
		JsonNode info = MAPPER.readTree(server.get(since).body()).get(0);
		assertEquals("admin", info.get("user").asText());
		assertTrue(info.get("timestamp").asLong() >= before, info.toString());

		// The same body with operation REMOVE, after which the list since before must no longer
		// contain the ID.
		assertEquals(204, server.put("api/projects/fs/findings/false-positive?operation=REMOVE", body).statusCode());
		runJobsUntil(() -> !server.get(since).body().contains(id));
	}

	/**
	 * Builds the flag body for one finding; kind picks the tolerated or false-positive service and
	 * type must match it, or the server answers 400. The reason goes into the JSON unescaped, so
	 * it must not contain quotes or backslashes.
	 */
	private static HttpResponse<String> flag(String kind, String operation, String id, String type, String reason)
			throws Exception {
		return server.put("api/projects/fs/findings/" + kind + "?t=default:HEAD&operation=" + operation,
				"{\"findingIds\":[\"" + id + "\"],\"blacklistInfo\":{\"findingId\":\"" + id + "\",\"timestamp\":0,"
						+ "\"user\":\"admin\",\"rationale\":\"" + reason + "\",\"type\":\"" + type + "\"}}");
	}

	/**
	 * Lists the flags of the given kind up to the head of the default branch and expects 200.
	 */
	private static JsonNode flagged(String kind) throws Exception {
		HttpResponse<String> response = server.get("api/projects/fs/findings/" + kind + "?to=default:HEAD");
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}

	/**
	 * Builds one findings info for Shop.java with a single finding in group Bugs, category Custom.
	 * Findings differ only by message and line; the offsets are always 0 to 5.
	 */
	private static String findingsInfo(String message, int line) {
		return "{\"type\":\"findings\",\"uniformPath\":\"Shop.java\",\"data\":[{\"groupName\":\"Bugs\","
				+ "\"categoryName\":\"Custom\",\"message\":\"" + message + "\",\"location\":{\"type\":"
				+ "\"TextRegionLocation\",\"uniformPath\":\"Shop.java\",\"rawStartOffset\":0,\"rawEndOffset\":5,"
				+ "\"rawStartLine\":" + line + ",\"rawEndLine\":" + line + "}}]}";
	}

	/**
	 * Lists the findings of Shop.java at the head of the default branch.
	 */
	private static JsonNode findings() throws Exception {
		HttpResponse<String> response = server
				.get("api/projects/fs/findings/list?t=default:HEAD&uniform-path=Shop.java");
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}

	/** Runs the due worker jobs until the condition holds; external jobs wait for the ten-second scheduling. */
	private static void runJobsUntil(TestServer.Condition condition) throws Exception {
		// The worker jobs are run repeatedly until the condition holds or the runs end.
		server.runWorkerJobsUntil(condition, 40);
		// Fails the test if the condition still does not hold once the runs stopped.
		assertTrue(condition.holds());
	}
}

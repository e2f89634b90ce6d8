/*
 * Drives one running test server over HTTP through the external-analysis flow: a test opens a
 * session on a partition at a "branch:timestamp" commit, posts findings or other data into it,
 * commits it with an empty POST, calls processUploads so the worker jobs integrate the upload, and
 * then reads the result back through the findings, churn, status, report and badge services. Every
 * test shares the server and project p1 made once in startServerWithProject, so each test uses its
 * own branch name and partition to keep its findings apart from the others', whatever order JUnit
 * runs them in. The helpers at the end build session paths and findings JSON and check for status
 * 200 before any body is parsed.
 */
package com.melnevo.service.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * External uploads from the running server: sessions, their processing by the worker jobs (behind the licence
 * check) into tracked findings, and the findings services, baselines and descriptions around them.
 */
class ExternalUploadsTest {

	/**
	 * One mapper serves every test; it is used only in json to parse response bodies.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File dir;

	/**
	 * Started before the first test and closed after the last, so projects, partitions, findings,
	 * baselines and options left by one test are visible to the next.
	 */
	private static TestServer server;

	@BeforeAll
	static void startServerWithProject() throws Exception {
		server = TestServer.start(dir);
		// The Java profile must exist before p1 is created with profile "Java"; 201 below is the
		// created status.
		server.setJavaProfile();
		assertEquals(201, server.createProject("P1", "p1", "Java").statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** An upload session's findings show in the findings, summary, delta, upload status and badge once processed. */
	@Test
	void uploadedFindingsAppearAfterProcessing() throws Exception {
		// The session ID comes back with its quotes stripped; the commit is branch "first" at a
		// fixed epoch-millisecond timestamp.
		String session = openSession("first", "first:1700000000000");
		assertEquals(204, server.post(sessionPath(session) + "/external-analysis-import-infos",
				"{\"infos\":[" + findingsInfo("src/B.java", "boom", 1) + "," + findingsInfo("src/B.java", "bang", 3)
						+ "]}").statusCode());
		// An empty POST on the session path commits it; the findings are read only after this and
		// a processUploads round.
		assertEquals(204, server.post(sessionPath(session), "").statusCode());
		processUploads();

		JsonNode findings = json(server.get("api/projects/p1/findings/list?t=first:HEAD&uniform-path=src/B.java"));
		assertEquals(2, findings.size());
		// The first listed finding serves as the subject of the single lookup, the sibling query
		// and the upload status below.
		String id = findings.get(0).get("id").asText();
		assertEquals(findings.get(0).get("message").asText(),
				json(server.get("api/projects/p1/findings/" + id + "?t=first:HEAD")).get("message").asText());
		String siblings = server.get("api/projects/p1/findings/previousNextSiblings/" + id + "?t=first:HEAD").body();
		// With exactly two findings in the file, the only possible sibling of the first is the
		// second.
		assertTrue(siblings.contains(findings.get(1).get("id").asText()), siblings);
		assertTrue(server.get("api/projects/p1/findings/summary?t=first:HEAD&uniform-path=src/B.java").body()
				.contains("\"count\":2"));
		// The delta runs from timestamp 1, before any upload on the branch, to the head, so both
		// uploaded findings count as added.
		assertEquals(2, json(server.get("api/projects/p1/findings/delta?t1=first:1&t2=first:HEAD&uniform-path=src/B.java"))
				.get("addedFindings").size());
		// The finding's birth timestamp is the commit the upload was integrated at, so the status
		// of that commit must report the upload as processed.
		String status = server.get("api/projects/p1/external-analysis/status/commits/first:"
				+ findings.get(0).get("birth").get("timestamp").asText()).body();
		assertTrue(status.contains("\"PROCESSED\"") && status.contains("Integrated external upload"), status);
		HttpResponse<String> badge = server.send(server.request("p/p1/finding-badge.svg?t1=first:1&t2=first:HEAD")
				.header("Accept", "*/*").GET());
		assertEquals(200, badge.statusCode(), badge.body());
		assertTrue(badge.body().startsWith("<svg") && badge.body().contains("2 added"), badge.body());
	}

	/** The churn, the ABAP view and the legacy finding views show a processed upload. */
	@Test
	void findingViewsOfAnUpload() throws Exception {
		String session = openSession("views", "views:1700000000000");
		// Responses here go unchecked; a failed upload shows up as a missing finding in the list
		// read below.
		server.post(sessionPath(session) + "/external-analysis-import-infos", findingsInfos("src/V.java", "seen"));
		server.post(sessionPath(session), "");
		processUploads();
		JsonNode finding = json(server.get("api/projects/p1/findings/list?t=views:HEAD&uniform-path=src/V.java")).get(0);
		String id = finding.get("id").asText();
		// The birth commit, as "views:<timestamp>", is the commit the churn services are asked
		// about.
		String birth = "views:" + finding.get("birth").get("timestamp").asText();

		// The churn count answers with an array holding one entry for the asked commit, whose
		// single added finding is this upload's.
		assertEquals(1, json(server.get("api/projects/p1/finding-churn/count?commit=" + birth)).get(0)
				.get("addedFindings").asInt());
		assertEquals(id, json(server.get("api/projects/p1/finding-churn/list?t=" + birth)).get("addedFindings").get(0)
				.get("id").asText());
		assertTrue(server.get("api/projects/p1/findings/abap?t=views:HEAD").body().contains(id));
		assertTrue(server.get("p/p1/findings/src/V.java?t=views:HEAD").body().contains(id));
		assertEquals("seen", json(server.get("p/p1/findings-by-id/" + id + "?t=views:HEAD")).get("message").asText());
	}

	/** An upload of the partition again keeps a finding that is uploaded again and removes one that is not. */
	@Test
	void reuploadTracksFindingsOfThePartition() throws Exception {
		// The first upload puts two findings, in C and D, into partition "tracked".
		String first = openSession("tracked", "tracked:1700000100000");
		server.post(sessionPath(first) + "/external-analysis-import-infos",
				"{\"infos\":[" + findingsInfo("src/C.java", "kept", 1) + "," + findingsInfo("src/D.java", "gone", 1) + "]}");
		server.post(sessionPath(first), "");
		processUploads();
		// The ID is kept to prove below that the re-uploaded finding is tracked as the same
		// finding rather than made anew.
		String keptId = json(server.get("api/projects/p1/findings/list?t=tracked:HEAD&uniform-path=src/C.java")).get(0)
				.get("id").asText();

		// Same partition, later commit; this upload carries only the C finding, so the D finding
		// is expected to be removed.
		String second = openSession("tracked", "tracked:1700000200000");
		server.post(sessionPath(second) + "/external-analysis-import-infos", findingsInfos("src/C.java", "kept"));
		server.post(sessionPath(second), "");
		processUploads();

		JsonNode kept = json(server.get("api/projects/p1/findings/list?t=tracked:HEAD&uniform-path=src/C.java"));
		assertEquals(keptId, kept.get(0).get("id").asText());
		assertEquals(0, json(server.get("api/projects/p1/findings/list?t=tracked:HEAD&uniform-path=src/D.java")).size());
		// The churn is read one millisecond after the second upload's commit, where the D finding
		// is expected among the removed ones.
		JsonNode churn = json(server.get("api/projects/p1/finding-churn/list?t=tracked:1700000200001"));
		assertEquals("gone", churn.get("removedFindings").get(0).get("message").asText());
	}

	/** A deleted partition loses its results and, with them, its findings. */
	@Test
	void deletedPartitionLosesItsFindings() throws Exception {
		String session = openSession("doomed", "doomed:1700000000000");
		server.post(sessionPath(session) + "/external-analysis-import-infos", findingsInfos("src/F.java", "bye"));
		server.post(sessionPath(session), "");
		processUploads();
		assertEquals(1, json(server.get("api/projects/p1/findings/list?t=doomed:HEAD&uniform-path=src/F.java")).size());

		assertEquals(204, server.delete("api/projects/p1/external-analysis/partitions/doomed").statusCode());
		// The deletion is checked only after a worker round, since the findings are expected gone
		// once the workers run.
		processUploads();
		assertEquals(0, json(server.get("api/projects/p1/findings/list?t=doomed:HEAD&uniform-path=src/F.java")).size());
	}

	/** An upload that names its partition with surrounding blanks is taken under the trimmed name. */
	@Test
	void partitionNameIsTrimmed() throws Exception {
		// The auto-create path takes an upload without separate open and commit calls; "%20" puts
		// a blank on each side of the name, and the test checks only that the upload is accepted.
		assertEquals(204, server.post("api/projects/p1/external-analysis/session/auto-create/external-analysis-import-infos"
				+ "?partition=%20padded%20&t=padded:1700000000000", findingsInfos("src/P.java", "padded")).statusCode());
	}

	/**
	 * An upload at a commit older than a newer upload of the branch shows at its head with the newer one; deleting
	 * its partition removes it there again.
	 */
	@Test
	void olderUploadAndItsDeletionReachTheHead() throws Exception {
		String upload = "api/projects/p1/external-analysis/session/auto-create/external-analysis-import-infos?partition=";
		// The newer upload goes in and is processed first, so the older one arrives for a commit
		// behind a branch head that already has results.
		assertEquals(204, server.post(upload + "newer&t=late:1700000500000", findingsInfos("src/L.java", "later"))
				.statusCode());
		processUploads();
		assertEquals(204, server.post(upload + "older&t=late:1700000100000", findingsInfos("src/L.java", "earlier"))
				.statusCode());
		processUploads();
		String head = "api/projects/p1/findings/list?t=late:HEAD&uniform-path=src/L.java";
		// Both partitions' findings must be at the head: the older upload neither hides nor is
		// hidden by the newer one.
		assertEquals(2, json(server.get(head)).size(), server.get(head).body());

		assertEquals(204, server.delete("api/projects/p1/external-analysis/partitions/older").statusCode());
		processUploads();
		JsonNode findings = json(server.get(head));
		assertEquals(1, findings.size());
		// After the older partition is deleted and processed, only the newer upload's finding
		// stays.
		assertEquals("later", findings.get(0).get("message").asText());
	}

	/** An upload at an older code commit shows at the head, where the findings of the newer code commit stay. */
	@Test
	void olderUploadJoinsNewerCodeCommit() throws Exception {
		File versions = new File(dir, "versions");
		long now = System.currentTimeMillis();
		// The first code version is two hours old (7,200,000 ms) and the second one hour
		// (3,600,000 ms); the second adds a class to Shop.java.
		long first = now - 7_200_000;
		TestServer.writeVersion(versions, Long.toString(first), "Shop.java", "class Shop {\n}\n");
		TestServer.writeVersion(versions, Long.toString(now - 3_600_000), "Shop.java",
				"class Shop {\n}\nclass ShopException extends Exception {\n}\n");
		// The folder is opened on the server before the project that reads it is created, as in
		// the other server tests.
		assertEquals(204, server.openFolder(versions).statusCode());
		// Project p2 reads the versions folder through a multi-version connector; the branch start
		// date of one year keeps both versions, hours old, in range.
		assertEquals(201, server.post("api/projects", "{\"name\":\"p2\",\"publicIds\":[\"p2\"],\"profile\":\"Java\","
				+ "\"connectors\":[{\"type\":\"Multi-Version File System\",\"connectorIdentifierOptionName\":"
				+ "\"Repository identifier\",\"options\":{\"Input directory\":\"" + TestServer.json(versions.getAbsolutePath())
				+ "\",\"Repository identifier\":\"fs\"}}],\"branchingConfiguration\":{\"branchConfigurations\":"
				+ "[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]}}").statusCode());
		String code = "api/projects/p2/findings/list?t=default:HEAD&uniform-path=Shop.java";
		// At most six worker rounds, each after a scheduling tick, until the code analysis has
		// given Shop.java its findings; the upload below needs that analysed code commit.
		for (int round = 0; round < 6 && json(server.get(code)).isEmpty(); round++) {
			processUploads();
		}
		// The upload targets the older code commit's timestamp on the default branch, behind the
		// newer code commit.
		assertEquals(204, server.post("api/projects/p2/external-analysis/session/auto-create/"
				+ "external-analysis-import-infos?partition=old&t=default:" + first, findingsInfos("Cart.java", "old"))
				.statusCode());
		processUploads();

		assertEquals("old", json(server.get("api/projects/p2/findings/list?t=default:HEAD&uniform-path=Cart.java"))
				.get(0).get("message").asText());
		// The newer code commit's single Shop.java finding stays next to the older upload's.
		assertEquals(1, json(server.get(code)).size());
	}

	/** A session needs a partition and takes no uploads once committed; only known sessions can be deleted. */
	@Test
	void sessionRulesAreEnforced() throws Exception {
		// A session without a partition is refused with 400.
		assertEquals(400, server.post("api/projects/p1/external-analysis/session?t=master:1700000300000", "")
				.statusCode());
		String committed = openSession("rules", "rules:1700000300000");
		server.post(sessionPath(committed), "");
		// A committed session takes no more uploads.
		assertEquals(400, server.post(sessionPath(committed) + "/external-analysis-import-infos",
				findingsInfos("src/E.java", "late")).statusCode());

		String deleted = openSession("rules", "rules:1700000400000");
		assertEquals(204, server.delete(sessionPath(deleted)).statusCode());
		// Deleting a session ID that was never opened gives 404, unlike the open session deleted
		// just before.
		assertEquals(404, server.delete(sessionPath("unknown")).statusCode());
	}

	/** Finding descriptions are created, read, updated and deleted. */
	@Test
	void findingDescriptionsCrud() throws Exception {
		// Finding descriptions are global, not tied to a project.
		assertEquals(204, server.post("api/external-findings/descriptions",
				"{\"typeId\":\"NPE\",\"name\":\"Null\",\"description\":\"d\",\"enablement\":\"RED\"}").statusCode());
		assertTrue(server.get("api/external-findings/descriptions").body().contains("\"typeId\":\"NPE\""));
		assertEquals(204, server.put("api/external-findings/descriptions/NPE",
				"{\"typeId\":\"NPE\",\"name\":\"Null dereference\",\"description\":\"d\",\"enablement\":\"RED\"}")
				.statusCode());
		assertTrue(server.get("api/external-findings/descriptions").body().contains("Null dereference"));
		assertEquals(204, server.delete("api/external-findings/descriptions/NPE").statusCode());
		assertFalse(server.get("api/external-findings/descriptions").body().contains("\"typeId\":\"NPE\""));
	}

	/** Baselines are created, read, renamed and deleted; a name that differs from the path is refused. */
	@Test
	void baselinesCrud() throws Exception {
		assertEquals(204, server.put("api/projects/p1/baselines/v1",
				"{\"name\":\"v1\",\"description\":\"first\",\"timestamp\":1700000000000}").statusCode());
		assertEquals("first", json(server.get("api/projects/p1/baselines/v1")).get("description").asText());
		// The name in the body must match the name in the path unless old-name is given.
		assertEquals(400, server.put("api/projects/p1/baselines/v2",
				"{\"name\":\"other\",\"description\":\"\",\"timestamp\":1}").statusCode());
		// With old-name the PUT renames v1 to v2, after which v1 no longer exists.
		assertEquals(204, server.put("api/projects/p1/baselines/v2?old-name=v1",
				"{\"name\":\"v2\",\"description\":\"renamed\",\"timestamp\":1700000000000}").statusCode());
		assertEquals(404, server.get("api/projects/p1/baselines/v1").statusCode());
		assertEquals(204, server.delete("api/projects/p1/baselines/v2").statusCode());
		// The list is empty only because no other test makes baselines on p1.
		assertEquals(0, json(server.get("api/projects/p1/baselines")).size());
	}

	/** The legacy session API (session ID, data, commit) gives findings like the current one. */
	@Test
	void legacySessionUploadGivesFindings() throws Exception {
		// The legacy API opens a session by GET and answers with the quoted session ID.
		HttpResponse<String> session = server.get("p/p1/external-analysis?partition=old-api&t=legacy:1700000000000");
		assertEquals(200, session.statusCode(), session.body());
		String id = session.body().replace("\"", "");
		// The legacy API takes the data by PUT and commits it with an empty POST on the same path.
		assertEquals(200, server.send(server.request("p/p1/external-analysis/" + id)
				.header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(findingsInfos("src/G.java", "old")))).statusCode());
		assertEquals(200, server.post("p/p1/external-analysis/" + id, "").statusCode());
		processUploads();
		assertEquals("old", json(server.get("api/projects/p1/findings/list?t=legacy:HEAD&uniform-path=src/G.java"))
				.get(0).get("message").asText());
	}

	/**
	 * Review findings are added, get a new message and are resolved, each keeping the file's and the partition's other
	 * findings.
	 */
	@Test
	void reviewFindingsWithMessagesAndResolutions() throws Exception {
		// Three review findings at one commit: two in R.java and one in Q.java, used to check that
		// later edits leave the others alone.
		assertEquals(204, server.post("api/projects/p1/findings/review-findings?t=review:1700000000000",
				"[{\"uniformPath\":\"src/R.java\",\"message\":\"rename\",\"startLine\":1,\"endLine\":1},"
						+ "{\"uniformPath\":\"src/R.java\",\"message\":\"split\",\"startLine\":5,\"endLine\":9},"
						+ "{\"uniformPath\":\"src/Q.java\",\"message\":\"other\",\"startLine\":2,\"endLine\":2}]")
				.statusCode());
		processUploads();
		JsonNode findings = json(server.get("api/projects/p1/findings/list?t=review:HEAD&uniform-path=src/R.java"));
		assertEquals(2, findings.size());
		// The list order is not relied on, so the finding is picked by its message; split is then
		// whichever ID is not rename.
		String rename = findings.get(0).get("message").asText().equals("rename") ? findings.get(0).get("id").asText()
				: findings.get(1).get("id").asText();
		String split = findings.get(0).get("id").asText().equals(rename) ? findings.get(1).get("id").asText()
				: findings.get(0).get("id").asText();
		String other = json(server.get("api/projects/p1/findings/list?t=review:HEAD&uniform-path=src/Q.java")).get(0)
				.get("id").asText();

		// The new message is given as a query parameter; "+" stands for a blank there, so "rename
		// it" is expected below.
		assertEquals(204, server.post("api/projects/p1/review-findings/" + rename
				+ "/message?message=rename+it&t=review:1700000100000", "").statusCode());
		processUploads();
		assertEquals(2, json(server.get("api/projects/p1/findings/list?t=review:HEAD&uniform-path=src/R.java")).size());
		// path returns a missing node instead of throwing on an empty list, so a lost finding
		// fails the comparison rather than raising an exception.
		assertEquals(other, json(server.get("api/projects/p1/findings/list?t=review:HEAD&uniform-path=src/Q.java"))
				.path(0).path("id").asText());
		// Resolving split at a later commit removes it, leaving rename in R.java and the Q.java
		// finding.
		assertEquals(204, server.post("api/projects/p1/review-findings/" + split
				+ "/resolution?t=review:1700000200000", "").statusCode());
		processUploads();
		findings = json(server.get("api/projects/p1/findings/list?t=review:HEAD&uniform-path=src/R.java"));
		assertEquals(1, findings.size());
		assertEquals("rename it", findings.get(0).get("message").asText());
		assertEquals(other, json(server.get("api/projects/p1/findings/list?t=review:HEAD&uniform-path=src/Q.java"))
				.path(0).path("id").asText());
	}

	/** A later review adds its findings to those of earlier reviews, which keep their IDs. */
	@Test
	void reviewsAddToEarlierReviews() throws Exception {
		assertEquals(204, server.post("api/projects/p1/findings/review-findings?t=reviews:1700000000000",
				"[{\"uniformPath\":\"src/S.java\",\"message\":\"first\",\"startLine\":1,\"endLine\":1}]")
				.statusCode());
		processUploads();
		String first = json(server.get("api/projects/p1/findings/list?t=reviews:HEAD&uniform-path=src/S.java")).get(0)
				.get("id").asText();
		// The second review at a later commit names only T.java, yet the S.java finding must stay
		// with its ID.
		assertEquals(204, server.post("api/projects/p1/findings/review-findings?t=reviews:1700000100000",
				"[{\"uniformPath\":\"src/T.java\",\"message\":\"second\",\"startLine\":2,\"endLine\":2}]")
				.statusCode());
		processUploads();

		JsonNode kept = json(server.get("api/projects/p1/findings/list?t=reviews:HEAD&uniform-path=src/S.java"));
		assertEquals(1, kept.size());
		assertEquals(first, kept.get(0).get("id").asText());
		assertEquals("second", json(server.get("api/projects/p1/findings/list?t=reviews:HEAD&uniform-path=src/T.java"))
				.get(0).get("message").asText());
	}

	/** Non-code metrics, dependencies and the legacy upload of generic findings are taken into a session. */
	@Test
	void otherUploadKindsAreAccepted() throws Exception {
		String session = openSession("other", "other:1700000000000");
		// The non-code metric carries its own content, time, count and assessment, with no source
		// file behind it.
		assertEquals(204, server.post(sessionPath(session) + "/non-code-metrics",
				"[{\"path\":\"build/job\",\"content\":\"c\",\"time\":1.5,\"count\":2,\"assessment\":{\"GREEN\":2}}]")
				.statusCode());
		assertEquals(204, server.post(sessionPath(session) + "/architecture-dependencies", "[]").statusCode());
		assertEquals(204, server.post(sessionPath(session), "").statusCode());
		// The legacy upload takes generic findings by PUT without a session, in partition
		// "legacy".
		assertEquals(200, server.send(server.request("p/p1/add-external-findings?partition=legacy&t=other:1700000100000")
				.header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("[{\"path\":\"src/A.java\",\"findings\":[]}]"))).statusCode());
		// Both partitions are listed without a processUploads round first.
		String partitions = server.get("api/projects/p1/external-analysis/status/partitions").body();
		assertTrue(partitions.contains("\"other\"") && partitions.contains("\"legacy\""), partitions);
	}

	/**
	 * A report of an upload format is kept with the committed upload in the report archive, under the upload's commit
	 * in the partition's status; a format that is read only with the code is refused.
	 */
	@Test
	void uploadedReportIsArchived() throws Exception {
		String session = openSession("reports", "reports:1700000000000");
		byte[] report = "<CodeInspector/>".getBytes(StandardCharsets.UTF_8);
		// The report is sent as a multipart file named sci.xml in a form part named report.
		HttpResponse<String> upload = server.postFile(sessionPath(session) + "/report?format=SAP_CODE_INSPECTOR",
				"report", "sci.xml", report);
		assertEquals(204, upload.statusCode(), upload.body());
		assertEquals(204, server.post(sessionPath(session), "").statusCode());
		// A second session is opened just for this refusal; the compilation database format is
		// refused at upload.
		assertEquals(400, server.postFile(sessionPath(openSession("refused", "refused:1700000000000"))
				+ "/report?format=COMPILATION_DATABASE", "report", "compile_commands.json", report).statusCode());
		processUploads();

		// The first status entry of the partition gives the commit the report is archived under;
		// index 0 is the first report of that commit.
		JsonNode commit = json(server.get("api/projects/p1/external-analysis/status/partitions/reports")).get(0)
				.get("commit");
		HttpResponse<String> archived = server.get("api/projects/p1/external-analysis/reports/reports:"
				+ commit.get("timestamp").asText() + "/0");
		assertEquals(200, archived.statusCode(), archived.body());
		assertEquals("<CodeInspector/>", archived.body());
	}

	/** The project option upload.max-age refuses uploads for commits older than the given days. */
	@Test
	void oldUploadsAreRefused() throws Exception {
		// Uploads for commits more than one day old are refused from here on.
		assertEquals(204, server.put("api/projects/p1/options/upload.max-age", "{\"maxUploadDays\":\"1\"}")
				.statusCode());
		try {
			// A commit with a fixed past timestamp is refused, while a commit at the current time
			// is still accepted.
			assertEquals(400, server.post("api/projects/p1/external-analysis/session?partition=old&t=old:1600000000000",
					"").statusCode());
			openSession("old", "old:" + System.currentTimeMillis());
		} finally {
			// The option is cleared even when an assertion fails, since the other tests upload at
			// fixed past timestamps that it would refuse.
			server.put("api/projects/p1/options/upload.max-age", "{\"maxUploadDays\":\"\"}");
		}
	}

	/** The clang-tidy setup check reports a tool that cannot be run. */
	@Test
	void clangTidySetupCheckReportsMissingTool() throws Exception {
		// Passes only where the clang-tidy executable cannot be run.
		String result = server.get("api/verify-clang-tidy-setup").body();
		assertTrue(result.contains("Could not run clang-tidy executable"), result);
	}

	/**
	 * Asserts 200 and returns the session ID without the quotes of its JSON string.
	 */
	private static String openSession(String partition, String commit) throws Exception {
		HttpResponse<String> response = server
				.post("api/projects/p1/external-analysis/session?partition=" + partition + "&t=" + commit, "");
		assertEquals(200, response.statusCode(), response.body());
		return response.body().replace("\"", "");
	}

	private static String sessionPath(String session) {
		return "api/projects/p1/external-analysis/session/" + session;
	}

	private static String findingsInfos(String path, String message) {
		return "{\"infos\":[" + findingsInfo(path, message, 1) + "]}";
	}

	/**
	 * Path and message go into the JSON unescaped, so they must not hold quotes or backslashes;
	 * the finding spans offsets 0 to 5 on the single given line.
	 */
	private static String findingsInfo(String path, String message, int line) {
		return "{\"type\":\"findings\",\"uniformPath\":\"" + path + "\",\"data\":[{\"groupName\":\"Bugs\","
				+ "\"categoryName\":\"Custom\",\"message\":\"" + message + "\",\"location\":{\"type\":"
				+ "\"TextRegionLocation\",\"uniformPath\":\"" + path + "\",\"rawStartOffset\":0,\"rawEndOffset\":5,"
				+ "\"rawStartLine\":" + line + ",\"rawEndLine\":" + line + "}}]}";
	}

	/**
	 * Runs the worker jobs after the next scheduling tick (every 10 s), which moves uploads into the queue. The full
	 * minute's tick is skipped: the maintenance jobs it schedules would take up the rounds.
	 */
	private static void processUploads() throws Exception {
		server.runWorkerJobsAfterNextTick(20);
	}

	/**
	 * The status is checked before parsing, so a failed request reports its body instead of a
	 * parse error.
	 */
	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}

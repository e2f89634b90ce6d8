package com.melnevo.index.repository.git;

import static com.melnevo.index.repository.git.GitAnalysisTest.json;
import static com.melnevo.index.repository.git.GitAnalysisTest.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.git.standin.GitPlatformStandIn;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.file.Files;

import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Projects with the connectors of Git hosting platforms, whose server is the platform stand-in (started in-process)
 * serving repositories of the test: GitHub (analysis, push web hook), GitLab (merge-request web hook with the merge
 * request's delta) and Gerrit (re-vote, the vote reaching the stand-in, and the Git debug dump).
 */
class GitPlatformTest {

	/** Two days ago, in seconds. */
	private static final long START = System.currentTimeMillis() / 1000 - 2 * 86_400;

	@TempDir
	static File directory;

	private static TestServer server;

	private static GitPlatformStandIn platform;

	private static File platformFolder;

	private static RevCommit patchSet;

	@BeforeAll
	static void analyzeProjects() throws Exception {
		platformFolder = new File(directory, "platform");
		try (GitTestRepository github = new GitTestRepository(new File(platformFolder, "git/owner/repo"));
				GitTestRepository gitlab = new GitTestRepository(new File(platformFolder, "git/group/proj"));
				GitTestRepository gerrit = new GitTestRepository(new File(platformFolder, "git/review"))) {
			github.commit("A.java", "class A {}\n", "first", START);
			gitlab.commit("A.java", "class A {}\n", "first", START);
			gitlab.checkout("feature");
			gitlab.commit("B.java", "class B {\n\tint b;\n}\n", "feature", START + 3_600);
			gerrit.commit("A.java", "class A {}\n", "first", START);
			gerrit.checkout("change");
			patchSet = gerrit.commit("A.java", "class A {\n\tint a;\n}\n", "patch set", START + 3_600);
			gerrit.checkout("master");
		}
		try (var repository = new FileRepositoryBuilder().findGitDir(new File(platformFolder, "git/review")).build()) {
			RefUpdate update = repository.updateRef("refs/changes/01/1/1");
			update.setNewObjectId(patchSet);
			update.forceUpdate();
			// a patch set is on no branch, only on its change ref
			RefUpdate deletion = repository.updateRef("refs/heads/change");
			deletion.setForceUpdate(true);
			deletion.delete();
		}
		platform = new GitPlatformStandIn(0, platformFolder);
		write("api/v4/projects/group/proj/merge_requests/1.json", "{\"iid\":1,\"title\":\"Feature\","
				+ "\"source_branch\":\"feature\",\"target_branch\":\"master\",\"state\":\"opened\"}");
		write("a/changes.json", "[{\"_number\":1,\"project\":\"review\",\"revisions\":{\"" + patchSet.getName()
				+ "\":{\"_number\":1,\"ref\":\"refs/changes/01/1/1\"}}}]");

		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		assertEquals(200, server.addAccount("gitlab", platform.getUrl(), "", "token").statusCode());
		assertEquals(200, server.addAccount("gerrit", platform.getUrl(), "bot", "secret").statusCode());
		assertEquals(201, server.post("api/projects", project("github", "GitHub",
				"\"GitHub Server URL\":\"" + platform.getUrl() + "\",\"Repository name\":\"owner/repo\"")).statusCode());
		assertEquals(201, server.post("api/projects",
				project("gitlab", "GitLab", "\"Account\":\"gitlab\",\"Repository name\":\"group/proj\",\"Default branch name\":\"master\"")).statusCode());
		assertEquals(201, server.post("api/projects", project("gerrit", "Gerrit", "\"Account\":\"gerrit\","
				+ "\"Project Name\":\"review\",\"Start revision\":\"2000-01-01\","
				+ "\"Enable Findings integration for merge requests\":\"true\"")).statusCode());
		server.runWorkerJobsAfterNextTick(300);
	}

	@AfterAll
	static void stop() {
		server.close();
		platform.close();
	}

	private static void write(String path, String content) throws Exception {
		File file = new File(platformFolder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	@Test
	void gitHubPushMakesTheProjectReadTheNewCommit() throws Exception {
		assertEquals("[\"master\"]", json(server, "api/projects/github/branches").get("liveBranches").toString());
		assertEquals(1, json(server, "api/projects/github/repository-logs").size());

		try (GitTestRepository github = new GitTestRepository(new File(platformFolder, "git/owner/repo"))) {
			github.commit("B.java", "class B {}\n", "second", START + 7_200);
		}
		assertEquals(204, server.put("api/options/server/auth.github.application%2Fapp",
				"{\"appId\":\"7\",\"serverUrl\":\"" + platform.getUrl() + "\"}").statusCode());
		String payload = "{\"ref\":\"refs/heads/master\",\"repository\":{\"full_name\":\"owner/repo\",\"html_url\":\""
				+ platform.getUrl() + "owner/repo\",\"clone_url\":\"" + platform.getUrl() + "owner/repo.git\"}}";
		assertEquals(200, server.send(server.request("api/github/web-hook").header("X-GitHub-Event", "push")
				.header("X-GitHub-Hook-Installation-Target-ID", "7").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(payload))).statusCode());
		server.runWorkerJobsAfterNextTick(200);
		assertEquals(2, json(server, "api/projects/github/repository-logs").size());
	}

	@Test
	void gitLabMergeRequestIsListedWithItsDelta() throws Exception {
		String payload = "{\"object_kind\":\"merge_request\",\"project\":{\"path_with_namespace\":\"group/proj\","
				+ "\"git_http_url\":\"" + platform.getUrl() + "group/proj.git\"},\"object_attributes\":{\"iid\":1}}";
		assertEquals(200, server.send(server.request("api/gitlab/web-hook").header("X-Gitlab-Event", "Merge Request Hook")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload)))
				.statusCode());
		server.runWorkerJobsAfterNextTick(100);

		JsonNode mergeRequest = json(server, "api/projects/gitlab/merge-requests").get("extendedMergeRequest").get(0)
				.get("mergeRequest");
		assertEquals("feature", mergeRequest.get("sourceBranch").asText());
		assertEquals("master", mergeRequest.get("targetBranch").asText());
		JsonNode delta = json(server, "api/projects/gitlab/merge-requests/1@group%2Fproj/delta");
		assertEquals("feature", delta.get("sourceCommit").get("branchName").asText());
	}

	@Test
	void gerritRevoteVotesAndDebugDumpAnswers() throws Exception {
		var revote = server.post("api/projects/gerrit/revote/gerrit", "");
		assertEquals(200, revote.statusCode(), revote.body());
		assertEquals("[\"refs/changes/01/1/1:" + patchSet.getName() + " - Patchset 1\"]", revote.body());
		server.runWorkerJobsAfterNextTick(100);
		String vote = Files.readString(new File(platformFolder, "received/a/changes/1/revisions/1/review.json").toPath());
		assertTrue(vote.contains("\"Code-Review\":1"), vote);

		JsonNode dump = json(server, "api/projects/gerrit/debug/git-information/repo");
		assertEquals(2, dump.get("commits").size(), dump.toString());
	}
}

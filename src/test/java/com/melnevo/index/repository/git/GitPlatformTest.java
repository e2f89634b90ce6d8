/*
 * Builds six Git repositories under one platform folder and writes JSON files at paths shaped like
 * the platforms' REST API paths, for the GitPlatformStandIn server over that folder. A TestServer
 * is then started with accounts and one project per hosting-platform connector, and the worker
 * jobs are run once so each project gets its first analysis. Each test posts a platform-specific
 * web hook or request, runs the worker jobs again and checks the resulting merge requests, commits
 * or votes. The server, platform, platformFolder and patchSet are static and shared by all tests.
 * The GitHub and Gerrit tests add commits to the shared repositories, so their changes remain for
 * later tests.
 */
package com.melnevo.index.repository.git;

import static com.melnevo.index.repository.git.GitAnalysisTest.json;
import static com.melnevo.index.repository.git.GitAnalysisTest.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.git.standin.GitPlatformStandIn;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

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
 * request's delta), Bitbucket Server (push web hook updating the open pull requests of the branch), Bitbucket Cloud
 * (signed web hook naming the repository by UUIDs) and Gerrit (re-vote, the vote on a new patch set reaching the
 * stand-in, and the Git debug dump).
 */
class GitPlatformTest {

	/** Two days ago, in seconds. */
	private static final long START = System.currentTimeMillis() / 1000 - 2 * 86_400;

	@TempDir
	static File directory;

	private static TestServer server;

	private static GitPlatformStandIn platform;

	/**
	 * Root of the platform server: repositories sit under git/, response files next to them, and
	 * the reviews the server receives are read from received/.
	 */
	private static File platformFolder;

	/**
	 * The first Gerrit patch set; its commit name is used in the change listing and in the revote
	 * and dump assertions.
	 */
	private static RevCommit patchSet;

	@BeforeAll
	static void analyzeProjects() throws Exception {
		platformFolder = new File(directory, "platform");
		// Each path under git/ matches a repository name a connector is given: owner/repo for
		// GitHub, group/proj for GitLab, review for Gerrit, scm/proj/repo for Bitbucket Server,
		// ws/repo and ws/other for Bitbucket Cloud.
		try (GitTestRepository github = new GitTestRepository(new File(platformFolder, "git/owner/repo"));
				GitTestRepository gitlab = new GitTestRepository(new File(platformFolder, "git/group/proj"));
				GitTestRepository gerrit = new GitTestRepository(new File(platformFolder, "git/review"));
				GitTestRepository bitbucket = new GitTestRepository(new File(platformFolder, "git/scm/proj/repo"));
				GitTestRepository cloud = new GitTestRepository(new File(platformFolder, "git/ws/repo"));
				GitTestRepository otherCloud = new GitTestRepository(new File(platformFolder, "git/ws/other"))) {
			github.commit("A.java", "class A {}\n", "first", START);
			gitlab.commit("A.java", "class A {}\n", "first", START);
			// The feature branch forks from master's first commit and adds B.java, which gives the
			// GitLab merge request a source branch with a commit of its own.
			gitlab.checkout("feature");
			gitlab.commit("B.java", "class B {\n\tint b;\n}\n", "feature", START + 3_600);
			gerrit.commit("A.java", "class A {}\n", "first", START);
			bitbucket.commit("A.java", "class A {}\n", "first", START);
			cloud.commit("A.java", "class A {}\n", "first", START);
			otherCloud.commit("A.java", "class A {}\n", "first", START);
		}
		// Runs after the try block has closed the other Gerrit handle, because pushPatchSet opens
		// the same folder again.
		patchSet = pushPatchSet("refs/changes/01/1/1", "A.java", "class A {\n\tint a;\n}\n", START + 3_600);
		platform = new GitPlatformStandIn(0, platformFolder);
		// Merge request 1 of group/proj, from feature into master; its iid 1 matches the web hook
		// payload in the GitLab test.
		write("api/v4/projects/group/proj/merge_requests/1.json", "{\"iid\":1,\"title\":\"Feature\","
				+ "\"source_branch\":\"feature\",\"target_branch\":\"master\",\"state\":\"opened\"}");
		// Two open pull requests, from feature and from fix; the Bitbucket Server test pushes
		// feature and expects exactly one merge request to be listed.
		write("rest/api/1.0/projects/PROJ/repos/repo/pull-requests.json", "{\"isLastPage\":true,\"values\":["
				+ "{\"id\":1,\"fromRef\":{\"id\":\"refs/heads/feature\"}},{\"id\":2,\"fromRef\":{\"id\":\"refs/heads/fix\"}}]}");
		write("rest/api/1.0/projects/PROJ/repos/repo/pull-requests/1.json", "{\"id\":1,\"title\":\"Feature\","
				+ "\"fromRef\":{\"displayId\":\"feature\"},\"toRef\":{\"displayId\":\"master\"},\"state\":\"OPEN\"}");
		// Pull request 2 has only an id and a state, with no branches or title.
		write("rest/api/1.0/projects/PROJ/repos/repo/pull-requests/2.json", "{\"id\":2,\"state\":\"OPEN\"}");
		// The UUIDs of ws/repo; the Bitbucket Cloud web hook names the repository by these same
		// values, and its merge request is expected with repositoryName {w1}/{r1}.
		write("2.0/repositories/ws/repo.json", "{\"uuid\":\"{r1}\",\"workspace\":{\"uuid\":\"{w1}\"}}");
		write("2.0/repositories/ws/repo/pullrequests/1.json", "{\"title\":\"Fix\",\"source\":{\"branch\":"
				+ "{\"name\":\"fix\"}},\"destination\":{\"branch\":{\"name\":\"master\"}},\"state\":\"OPEN\"}");
		// The change listing maps change 1, revision 1, to the patch set commit by its name and
		// its change ref.
		write("a/changes.json", "[{\"_number\":1,\"project\":\"review\",\"revisions\":{\"" + patchSet.getName()
				+ "\":{\"_number\":1,\"ref\":\"refs/changes/01/1/1\"}}}]");

		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		assertEquals(200, server.addAccount("gitlab", platform.getUrl(), "", "token").statusCode());
		assertEquals(200, server.addAccount("gerrit", platform.getUrl(), "bot", "secret").statusCode());
		assertEquals(200, server.addAccount("bitbucket", platform.getUrl(), "bot", "secret").statusCode());
		assertEquals(200, server.addAccount("cloud", platform.getUrl(), "bot", "secret").statusCode());
		// The GitHub connector gets the server URL directly instead of an account.
		assertEquals(201, server.post("api/projects", project("github", "GitHub",
				"\"GitHub Server URL\":\"" + platform.getUrl() + "\",\"Repository name\":\"owner/repo\"")).statusCode());
		assertEquals(201, server.post("api/projects",
				project("gitlab", "GitLab", "\"Account\":\"gitlab\",\"Repository name\":\"group/proj\",\"Default branch name\":\"master\"")).statusCode());
		assertEquals(201, server.post("api/projects", project("gerrit", "Gerrit", "\"Account\":\"gerrit\","
				+ "\"Project Name\":\"review\",\"Start revision\":\"2000-01-01\","
				+ "\"Enable Findings integration for merge requests\":\"true\"")).statusCode());
		assertEquals(201, server.post("api/projects", project("bitbucket", "Bitbucket Server (On-Premise)",
				"\"Account\":\"bitbucket\",\"Repository name\":\"PROJ/repo\"")).statusCode());
		// two Bitbucket Cloud repositories in one project: the web hook names one of them by UUIDs
		String cloud = project("cloud", "Bitbucket Cloud", "\"Account\":\"cloud\",\"Repository name\":\"ws/repo\"");
		// Cuts the connector object out of the cloud project JSON, from its type key up to the
		// final ]} (hence length - 2), and renames ws/repo to ws/other and then the identifier
		// repo to other; after the first replace, the second one can only match the identifier.
		String otherCloud = cloud.substring(cloud.indexOf("{\"type\""), cloud.length() - 2)
				.replace("\"ws/repo\"", "\"ws/other\"").replace("\"repo\"", "\"other\"");
		// Rejoins the project JSON without its closing ]}, adds a comma, the second connector and
		// ]}, so one project holds both connectors, each with its own identifier.
		assertEquals(201, server.post("api/projects", cloud.substring(0, cloud.length() - 2) + "," + otherCloud + "]}")
				.statusCode());
		// One tick of worker jobs analyses all five projects before any test runs.
		server.runWorkerJobsAfterNextTick(300);
	}

	@AfterAll
	static void stop() {
		server.close();
		platform.close();
	}

	/** Commits the file on master's head as a patch set of the Gerrit repository, which only its change ref names. */
	private static RevCommit pushPatchSet(String ref, String path, String content, long seconds) throws Exception {
		RevCommit commit;
		try (GitTestRepository gerrit = new GitTestRepository(new File(platformFolder, "git/review"))) {
			// The patch set is committed on a temporary branch named change, started at master's
			// head, and master is checked out again, because JGit refuses to delete the branch
			// HEAD is on.
			gerrit.checkout("change");
			commit = gerrit.commit(path, content, "patch set", seconds);
			gerrit.checkout("master");
		}
		// A second handle through JGit's FileRepositoryBuilder gives the ref operations that
		// GitTestRepository does not offer.
		try (var repository = new FileRepositoryBuilder().findGitDir(new File(platformFolder, "git/review")).build()) {
			RefUpdate update = repository.updateRef(ref);
			update.setNewObjectId(commit);
			// forceUpdate sets the change ref whatever it pointed to before.
			update.forceUpdate();
			// a patch set is on no branch, only on its change ref
			RefUpdate deletion = repository.updateRef("refs/heads/change");
			// Force is set so the temporary branch is deleted; the commit can then be reached only
			// from its change ref.
			deletion.setForceUpdate(true);
			deletion.delete();
		}
		return commit;
	}

	/**
	 * Writes a response file relative to platformFolder, creating its parent folders first.
	 */
	private static void write(String path, String content) throws Exception {
		File file = new File(platformFolder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	@Test
	void gitHubPushMakesTheProjectReadTheNewCommit() throws Exception {
		// Before the push only the initial commit is known: one live branch and one log entry.
		assertEquals("[\"master\"]", json(server, "api/projects/github/branches").get("liveBranches").toString());
		assertEquals(1, json(server, "api/projects/github/repository-logs").size());

		try (GitTestRepository github = new GitTestRepository(new File(platformFolder, "git/owner/repo"))) {
			github.commit("B.java", "class B {}\n", "second", START + 7_200);
		}
		// Registers a GitHub application with id 7 for the platform URL; the installation target
		// id header on the web hook, also 7, matches it.
		assertEquals(204, server.put("api/options/server/auth.github.application%2Fapp",
				"{\"appId\":\"7\",\"serverUrl\":\"" + platform.getUrl() + "\"}").statusCode());
		String payload = "{\"ref\":\"refs/heads/master\",\"repository\":{\"full_name\":\"owner/repo\",\"html_url\":\""
				+ platform.getUrl() + "owner/repo\",\"clone_url\":\"" + platform.getUrl() + "owner/repo.git\"}}";
		assertEquals(200, server.send(server.request("api/github/web-hook").header("X-GitHub-Event", "push")
				.header("X-GitHub-Hook-Installation-Target-ID", "7").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(payload))).statusCode());
		// Another tick lets the worker jobs read the pushed commit, so the log grows from 1 to 2.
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
		// The hook only names merge request iid 1; its branches and state come from the merge
		// request file written during setup.
		server.runWorkerJobsAfterNextTick(100);

		JsonNode mergeRequest = json(server, "api/projects/gitlab/merge-requests").get("extendedMergeRequest").get(0)
				.get("mergeRequest");
		assertEquals("feature", mergeRequest.get("sourceBranch").asText());
		assertEquals("master", mergeRequest.get("targetBranch").asText());
		// the request has no vote: a filter matches its other texts
		assertEquals(1, json(server, "api/projects/gitlab/merge-requests?filter=feat").get("extendedMergeRequest").size());
		assertEquals(0, json(server, "api/projects/gitlab/merge-requests?filter=none").get("extendedMergeRequest").size());
		// The merge request is addressed as iid@repository, with the slash in group/proj
		// URL-encoded as %2F.
		JsonNode delta = json(server, "api/projects/gitlab/merge-requests/1@group%2Fproj/delta");
		assertEquals("feature", delta.get("sourceCommit").get("branchName").asText());
	}

	@Test
	void bitbucketServerPushUpdatesTheOpenPullRequestsOfTheBranch() throws Exception {
		// An UPDATE of refs/heads/feature in repository repo of project PROJ.
		String payload = "{\"eventKey\":\"repo:refs_changed\",\"actor\":{\"name\":\"dev\"},\"repository\":{\"slug\":"
				+ "\"repo\",\"project\":{\"key\":\"PROJ\"}},\"changes\":[{\"ref\":{\"id\":\"refs/heads/feature\","
				+ "\"displayId\":\"feature\",\"type\":\"BRANCH\"},\"refId\":\"refs/heads/feature\",\"type\":\"UPDATE\"}]}";
		assertEquals(200, server.send(server.request("api/bitbucket-server/web-hook").header("X-Event-Key", "repo:refs_changed")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload)))
				.statusCode());
		server.runWorkerJobsAfterNextTick(100);

		JsonNode mergeRequests = json(server, "api/projects/bitbucket/merge-requests").get("extendedMergeRequest");
		// Only pull request 1 comes from feature; pull request 2, from fix, is not listed, so
		// exactly one is expected.
		assertEquals(1, mergeRequests.size(), mergeRequests.toString());
		JsonNode mergeRequest = mergeRequests.get(0).get("mergeRequest");
		assertEquals("feature", mergeRequest.get("sourceBranch").asText());
		assertEquals("master", mergeRequest.get("targetBranch").asText());
	}

	@Test
	void bitbucketCloudPullRequestNamedByUuidsIsListed() throws Exception {
		// For HS256, the Nimbus MACSigner needs a secret of at least 256 bits; this one has 33
		// ASCII characters, which is 264 bits.
		String secret = "a secret of thirty-two characters";
		// The installation gives the server the clientKey and the shared secret; the token below
		// names client as its issuer and is signed with the same secret, so the web hook's JWT
		// matches the installation.
		assertEquals(200, server.post("api/bitbucket-cloud/app/installed",
				"{\"clientKey\":\"client\",\"sharedSecret\":\"" + secret + "\",\"baseApiUrl\":\"" + platform.getUrl()
						+ "2.0\",\"principal\":{\"username\":\"ws\"}}").statusCode());
		SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
				new JWTClaimsSet.Builder().issuer("client").build());
		token.sign(new MACSigner(secret));
		// The payload carries the same repository and workspace UUIDs as ws/repo.json, which
		// points the hook at ws/repo and not at ws/other.
		String payload = "{\"data\":{\"pullrequest\":{\"id\":1},\"repository\":{\"uuid\":\"{r1}\",\"full_name\":"
				+ "\"ws/repo\",\"workspace\":{\"uuid\":\"{w1}\"}}}}";
		assertEquals(200, server.send(server.request("api/bitbucket-cloud/app/web-hook")
				.header("X-Event-Key", "pullrequest:created").setHeader("Authorization", "JWT " + token.serialize())
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload)))
				.statusCode());
		server.runWorkerJobsAfterNextTick(100);

		JsonNode mergeRequest = json(server, "api/projects/cloud/merge-requests").get("extendedMergeRequest").get(0)
				.get("mergeRequest");
		assertEquals("fix", mergeRequest.get("sourceBranch").asText());
		// The repository name is the workspace UUID, a slash, then the repository UUID.
		assertEquals("{w1}/{r1}", mergeRequest.get("identifier").get("repositoryName").asText());
	}

	@Test
	void gerritRevoteVotesAndDebugDumpAnswers() throws Exception {
		var revote = server.post("api/projects/gerrit/revote/gerrit", "");
		assertEquals(200, revote.statusCode(), revote.body());
		// The answer lists each re-voted patch set as change ref, colon, commit name, then its
		// patch set number.
		assertEquals("[\"refs/changes/01/1/1:" + patchSet.getName() + " - Patchset 1\"]", revote.body());
		server.runWorkerJobsAfterNextTick(100);
		// The review posted for change 1, revision 1 lands under received/; a Code-Review vote of
		// 1 is expected.
		String vote = Files.readString(new File(platformFolder, "received/a/changes/1/revisions/1/review.json").toPath());
		assertTrue(vote.contains("\"Code-Review\":1"), vote);

		// The Git debug dump for the connector with identifier repo must include the patch set
		// commit, which only its change ref reaches.
		JsonNode dump = json(server, "api/projects/gerrit/debug/git-information/repo");
		assertTrue(dump.get("commits").toString().contains(patchSet.getName()), dump.toString());
	}

	@Test
	void newPatchSetIsVotedOnOnceAnalysed() throws Exception {
		// Change 2 exists only on the platform after setup, and no web hook is sent, so any vote
		// has to come from the server's own worker jobs.
		pushPatchSet("refs/changes/02/2/1", "B.java", "class B {\n\tint b;\n}\n", START + 7_200);
		File vote = new File(platformFolder, "received/a/changes/2/revisions/1/review.json");
		// Runs worker jobs until the review file exists, with 60 as the limit; the assertion after
		// it reports the case where the limit ran out without a vote.
		server.runWorkerJobsUntil(vote::isFile, 60);
		assertTrue(vote.isFile(), "the new patch set got no vote");
		assertTrue(Files.readString(vote.toPath()).contains("\"Code-Review\":1"));
	}
}

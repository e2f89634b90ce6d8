/*
 * Starts one server in a temporary directory for all tests and registers a single project. The
 * project's repository mapping ties a repository of each hosting platform to a trigger name. Each
 * test posts a hook as that platform sends it, with the platform's event headers and, for GitHub
 * and Bitbucket Cloud, a signature or token. It then reads and clears the project's list of
 * externally scheduled triggers to see which trigger names were scheduled. A GitHub app with id 17
 * and its hook secret is stored as a server option so that GitHub hooks naming that app can be
 * verified.
 */
package com.melnevo.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.service.TestServer;

/**
 * Tests that the web hooks of the hosting platforms, posted to the running server as the platforms send them, schedule
 * the update of the projects reading the repository, and only after the sender is verified where the code verifies
 * it.
 */
class WebHookServicesTest {

	private static final InternalProjectId PROJECT = new InternalProjectId("hooked-project");

	/**
	 * The clone URL equals the mapping entry for the "github" trigger, which is what lets a push
	 * with this body schedule it.
	 */
	private static final String GITHUB_PUSH = "{\"repository\":{\"full_name\":\"owner/repo\",\"html_url\":\"https://github.example.com/owner/repo\",\"clone_url\":\"https://github.example.com/owner/repo.git\"}}";

	/**
	 * Static because the server started in startServer keeps its data here for all tests of the
	 * class.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		IndexLayer indexLayer = server.getServer().getIndexLayer();
		// The project's schema must contain both indexes before the project's mapping and progress
		// indexes are opened.
		IndexSchema.builder()
				.updateProjectEntries(List.of(RepositoryToTriggerMappingIndex.class, ProjectAnalysisProgressIndex.class))
				.build().save(indexLayer.openRawProjectStorageSystem(PROJECT));
		indexLayer.openProjectIndex().setProject(
				new ProjectInfo(PROJECT, null, "Hooked", List.of(new PublicProjectId("hooked")), null, "", 0));
		RepositoryToTriggerMappingIndex mapping = indexLayer
				.openNonHistorizedProjectIndex(RepositoryToTriggerMappingIndex.class, PROJECT);
		// Each entry maps a repository identifier to the trigger name its test expects back. For
		// example, the Bitbucket Server push with key "PROJ" and slug "Repo" is expected to match
		// "proj/repos/repo".
		mapping.insertMapping("https://github.example.com/owner/repo.git", "github");
		mapping.insertMapping("https://gitlab.example.com/group/repo.git", "gitlab");
		// This entry is built from the workspace and repository uuids that the Bitbucket Cloud
		// push body carries.
		mapping.insertMapping("{workspace}/{repository}", "bitbucket-cloud");
		mapping.insertMapping("proj/repos/repo", "bitbucket-server");
		mapping.insertMapping("AzureProject/repo", "azure");
		mapping.insertMapping("https://scm.example.com/repo/space/repo", "scm-manager");

		// The option key ends with the app id, and the hooks send "17" as installation target id;
		// a hook naming "18" finds no stored app.
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = "17";
		app.serverUrl = "https://github.example.com/";
		app.webhookSecret = "hook-secret";
		indexLayer.openGlobalIndex(ServerOptionIndex.class)
				.setOption("server:" + GitHubApplicationDescription.OPTION_ID + ":17", app);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Runs even when a test fails before reading its triggers, so no trigger carries over into the
	 * next test.
	 */
	@AfterEach
	void clearScheduledTriggers() throws Exception {
		takeScheduledTriggers();
	}

	@Test
	void gitHubPushWithValidSignatureSchedulesTheProject() throws Exception {
		assertEquals(200, gitHub("push", GITHUB_PUSH, sign(GITHUB_PUSH, "hook-secret"), "17").statusCode());
		assertEquals(List.of("github"), takeScheduledTriggers());
	}

	@Test
	void gitHubEventWithBadSignatureOrOfUnknownAppIsRefused() throws Exception {
		// A wrong secret or a missing signature is refused with 400, and an unknown app id gives
		// 500 despite a valid signature; none of the three schedules anything.
		assertEquals(400, gitHub("push", GITHUB_PUSH, sign(GITHUB_PUSH, "other-secret"), "17").statusCode());
		assertEquals(400, gitHub("push", GITHUB_PUSH, null, "17").statusCode());
		assertEquals(500, gitHub("push", GITHUB_PUSH, sign(GITHUB_PUSH, "hook-secret"), "18").statusCode());
		assertEquals(List.of(), takeScheduledTriggers());
	}

	@Test
	void gitHubAppInstallationIsListedUntilItIsDeleted() throws Exception {
		// The installation JSON ends with an extra brace that closes the object opened by the
		// "action" prefix. The debug listing shows the account "acme" after the created event and
		// no longer shows it after the deleted event.
		String installation = "\"installation\":{\"id\":5,\"app_id\":17,\"target_type\":\"Organization\",\"account\":{\"login\":\"acme\",\"html_url\":\"https://github.example.com/acme\"}}}";
		String created = "{\"action\":\"created\"," + installation;
		assertEquals(200, gitHub("installation", created, sign(created, "hook-secret"), "17").statusCode());
		assertTrue(server.get("api/debug/github/app-installations/list").body().contains("acme"));

		String deleted = "{\"action\":\"deleted\"," + installation;
		assertEquals(200, gitHub("installation", deleted, sign(deleted, "hook-secret"), "17").statusCode());
		assertFalse(server.get("api/debug/github/app-installations/list").body().contains("acme"));
	}

	@Test
	void legacyGitHubHookHandsOnToTheWebHook() throws Exception {
		// The path "github-hook" with the same headers must schedule the same trigger as the
		// web-hook endpoint.
		assertEquals(200, send("github-hook", GITHUB_PUSH, "X-GitHub-Event", "push", "X-Hub-Signature",
				sign(GITHUB_PUSH, "hook-secret"), "X-GitHub-Hook-Installation-Target-ID", "17").statusCode());
		assertEquals(List.of("github"), takeScheduledTriggers());
	}

	@Test
	void gitLabPushSchedulesOnlyTheProjectOfTheRepository() throws Exception {
		// GitLab hooks carry no signature. A push for "other/repo" has no mapping and schedules
		// nothing, while the "group/repo" push, sent to "gitlab-hook", schedules only "gitlab".
		assertEquals(200, send("api/gitlab/web-hook",
				"{\"project\":{\"path_with_namespace\":\"other/repo\"},\"repository\":{\"git_http_url\":\"https://gitlab.example.com/other/repo.git\"}}", "X-Gitlab-Event",
				"Push Hook").statusCode());
		assertEquals(List.of(), takeScheduledTriggers());
		assertEquals(200, send("gitlab-hook",
				"{\"project\":{\"path_with_namespace\":\"group/repo\"},\"repository\":{\"git_http_url\":\"https://gitlab.example.com/group/repo.git\"}}", "X-Gitlab-Event",
				"Push Hook").statusCode());
		assertEquals(List.of("gitlab"), takeScheduledTriggers());
	}

	@Test
	void bitbucketCloudPushIsScheduledOnlyWithTokenOfTheInstallation() throws Exception {
		// Installing the app stores the client key "client-1" and this shared secret, and token()
		// issues its JWT for "client-1". A push carrying a JWT signed with another secret still
		// gets 200 but schedules nothing; one signed with the installation's secret schedules
		// "bitbucket-cloud".
		String sharedSecret = "shared-secret-of-the-installation-0123456789";
		assertEquals(200, send("api/bitbucket-cloud/app/installed", "{\"clientKey\":\"client-1\",\"sharedSecret\":\""
				+ sharedSecret
				+ "\",\"baseApiUrl\":\"https://api.bitbucket.example\",\"principal\":{\"username\":\"team\",\"uuid\":\"{team}\"}}")
				.statusCode());
		String push = "{\"data\":{\"repository\":{\"uuid\":\"{repository}\",\"workspace\":{\"uuid\":\"{workspace}\"}}}}";

		assertEquals(200, send("api/bitbucket-cloud/app/web-hook", push, "X-Event-Key", "repo:push", "Authorization",
				"JWT " + token("another-secret-of-someone-else-0123456789")).statusCode());
		assertEquals(List.of(), takeScheduledTriggers());

		assertEquals(200, send("bitbucket-app/web-hook", push, "X-Event-Key", "repo:push", "Authorization",
				"JWT " + token(sharedSecret)).statusCode());
		assertEquals(List.of("bitbucket-cloud"), takeScheduledTriggers());
	}

	@Test
	void bitbucketCloudAppDescriptorNamesTheBaseUrlOfTheServer() throws Exception {
		// Without a base URL option the descriptor request gives 500, so this test relies on none
		// being set. The option is deleted in finally so that later tests again see no base URL.
		// The descriptor's baseUrl is the configured URL followed by "api/bitbucket-cloud/app".
		assertEquals(500, server.get("api/bitbucket-cloud/app/install").statusCode());
		try {
			assertEquals(204, server.put("api/options/server/ts.base-url", "{\"url\":\"https://melnevo.example.com/\"}")
					.statusCode());
			String descriptor = server.get("bitbucket-install").body();
			assertTrue(descriptor.contains("\"baseUrl\":\"https://melnevo.example.com/api/bitbucket-cloud/app\""), descriptor);
		} finally {
			server.delete("api/options/server/ts.base-url");
		}
	}

	@Test
	void bitbucketServerPushSchedulesTheProject() throws Exception {
		// The push is a refs_changed event with no changes, and an empty JSON object on the path
		// "bitbucket-server-hook" is refused with 400.
		assertEquals(200, send("api/bitbucket-server/web-hook",
				"{\"repository\":{\"slug\":\"Repo\",\"project\":{\"key\":\"PROJ\"}},\"changes\":[]}", "X-Event-Key",
				"repo:refs_changed").statusCode());
		assertEquals(List.of("bitbucket-server"), takeScheduledTriggers());
		assertEquals(400, send("bitbucket-server-hook", "{}").statusCode());
	}

	@Test
	void azureDevOpsPushSchedulesTheProject() throws Exception {
		// Azure DevOps hooks carry no event header; the project name "AzureProject" and the
		// repository name "repo" match the mapping "AzureProject/repo".
		assertEquals(200, send("azure-devops-hook",
				"{\"eventType\":\"git.push\",\"message\":{\"text\":\"pushed\"},\"resource\":{\"repository\":{\"name\":\"repo\",\"project\":{\"name\":\"AzureProject\"}}}}")
				.statusCode());
		assertEquals(List.of("azure"), takeScheduledTriggers());
	}

	@Test
	void scmManagerPushSchedulesTheProject() throws Exception {
		// The repository URL in the body equals the "scm-manager" mapping entry.
		assertEquals(200, send("api/scm-manager/web-hook",
				"{\"repositoryId\":\"r1\",\"repositoryUrl\":\"https://scm.example.com/repo/space/repo\",\"branchName\":\"main\"}",
				"X-SCM-Event", "SCM-Push-Event").statusCode());
		assertEquals(List.of("scm-manager"), takeScheduledTriggers());
	}

	/**
	 * With a null signature the X-Hub-Signature header is left out entirely rather than sent
	 * empty.
	 */
	private static HttpResponse<String> gitHub(String event, String body, String signature, String appId)
			throws Exception {
		if (signature == null) {
			return send("api/github/web-hook", body, "X-GitHub-Event", event, "X-GitHub-Hook-Installation-Target-ID",
					appId);
		}
		return send("api/github/web-hook", body, "X-GitHub-Event", event, "X-Hub-Signature", signature,
				"X-GitHub-Hook-Installation-Target-ID", appId);
	}

	/** Posts the JSON body with the given header names and values, without logging in, as the platforms do. */
	private static HttpResponse<String> send(String path, String body, String... headers) throws Exception {
		// Headers come as name and value pairs, for example "X-GitHub-Event" then "push"; an odd
		// count makes headers[i + 1] throw ArrayIndexOutOfBoundsException.
		HttpRequest.Builder request = HttpRequest.newBuilder(server.uri(path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return server.send(request);
	}

	/**
	 * getAllAndClear empties the list, so each call returns only the triggers scheduled since the
	 * previous call.
	 */
	private static List<String> takeScheduledTriggers() throws Exception {
		IndexLayer indexLayer = server.getServer().getIndexLayer();
		return indexLayer.openProgressIndex(PROJECT).<String>createDistributedDurableList(
				"externallyScheduledTriggers", PROJECT, indexLayer.getMessageBroker()).getAllAndClear();
	}

	/**
	 * Produces the X-Hub-Signature format: "sha1=" followed by the hex HMAC-SHA1 of the body under
	 * the secret.
	 */
	private static String sign(String body, String secret) {
		return "sha1=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_1, secret).hmacHex(body);
	}

	/**
	 * Builds an HS256 JWT with issuer "client-1" that expires one minute after creation, signed
	 * with the secret's UTF-8 bytes. MACSigner rejects secrets shorter than 256 bits, and both
	 * secrets used here are longer.
	 */
	private static String token(String secret) throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().issuer("client-1")
				.expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
		jwt.sign(new MACSigner(secret.getBytes(StandardCharsets.UTF_8)));
		return jwt.serialize();
	}
}

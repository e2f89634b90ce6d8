package com.melnevo.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.HttpHeaders;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.handler.MelnevoServiceInfo;

/** Tests that the web hooks verify the sender of an event before they schedule the affected triggers. */
class WebHookServicesTest {

	private static final InternalProjectId PROJECT = new InternalProjectId("project-internal");

	private static final String TRIGGER = "repository-trigger";

	private IndexLayer indexLayer;

	@BeforeEach
	void setUp() throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		IndexSchema.builder().updateProjectEntries(List.of(ProjectIndex.class, GlobalAnalysisProgressIndex.class,
				ServerOptionIndex.class, BitbucketCloudInstallationIndex.class)).build()
				.save(indexLayer.openRawGlobalStorageSystem());
		IndexSchema.builder()
				.updateProjectEntries(List.of(RepositoryToTriggerMappingIndex.class, ProjectAnalysisProgressIndex.class))
				.build().save(indexLayer.openRawProjectStorageSystem(PROJECT));
		indexLayer.openProjectIndex().setProject(new ProjectInfo(PROJECT, null, "Project",
				List.of(new PublicProjectId("project")), null, "", 0));
	}

	@Test
	void gitHubPushIsScheduledOnlyWithValidSignature() throws Exception {
		mapRepository("https://github.com/owner/repo.git");
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = "17";
		app.webhookSecret = "hook-secret";
		indexLayer.openGlobalIndex(ServerOptionIndex.class)
				.setOption("server:" + GitHubApplicationDescription.OPTION_ID + ":17", app);
		GitHubApplicationWebHookService service = inject(new GitHubApplicationWebHookService());
		byte[] body = "{\"repository\":{\"full_name\":\"owner/repo\",\"clone_url\":\"https://github.com/owner/repo.git\"}}"
				.getBytes(StandardCharsets.UTF_8);
		String signature = "sha1=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_1, "hook-secret")
				.hmacHex(new String(body, StandardCharsets.UTF_8));

		assertThrows(BadRequestException.class,
				() -> service.processWebHook("push", "sha1=" + "0".repeat(40), "17", body));
		assertEquals(List.of(), takeScheduledTriggers());

		assertEquals(200, service.processWebHook("push", signature, "17", body).getStatus());
		assertEquals(List.of(TRIGGER), takeScheduledTriggers());
	}

	@Test
	void bitbucketCloudPushIsScheduledOnlyWithTokenOfSharedSecret() throws Exception {
		mapRepository("{workspace}/{repository}");
		BitbucketCloudRequestsService service = inject(new BitbucketCloudRequestsService());
		String sharedSecret = "shared-secret-of-the-installation-0123456789";
		service.handleInstallationEvent(JsonUtils.deserializeFromJsonWithNullCheck(
				"{\"clientKey\":\"client-1\",\"sharedSecret\":\"" + sharedSecret
						+ "\",\"baseApiUrl\":\"https://api.bitbucket.example\",\"principal\":{\"username\":\"team\",\"uuid\":\"{team}\"}}",
				BitbucketCloudInstallationIndex.BitbucketInstallation.class));
		byte[] body = "{\"data\":{\"repository\":{\"uuid\":\"{repository}\",\"workspace\":{\"uuid\":\"{workspace}\"}}}}"
				.getBytes(StandardCharsets.UTF_8);

		service.processWebHookEvent("repo:push", headers(signedToken("another-secret-of-someone-else-0123456789")),
				body);
		assertEquals(List.of(), takeScheduledTriggers());

		assertEquals(200, service.processWebHookEvent("repo:push", headers(signedToken(sharedSecret)), body)
				.getStatus());
		assertEquals(List.of(TRIGGER), takeScheduledTriggers());
	}

	private void mapRepository(String url) throws Exception {
		indexLayer.openNonHistorizedProjectIndex(RepositoryToTriggerMappingIndex.class, PROJECT).insertMapping(url,
				TRIGGER);
	}

	private List<String> takeScheduledTriggers() throws Exception {
		return indexLayer.openProgressIndex(PROJECT).<String>createDistributedDurableList(
				"externallyScheduledTriggers", PROJECT, indexLayer.getMessageBroker()).getAllAndClear();
	}

	private <T extends ApiBase> T inject(T service) throws Exception {
		Field field = ApiBase.class.getDeclaredField("serviceInfo");
		field.setAccessible(true);
		field.set(service, new MelnevoServiceInfo(null, indexLayer, null, null, null, null, null, null, true, false,
				null));
		return service;
	}

	private static String signedToken(String secret) throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().issuer("client-1")
				.expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
		jwt.sign(new MACSigner(secret.getBytes(StandardCharsets.UTF_8)));
		return jwt.serialize();
	}

	private static HttpHeaders headers(String token) {
		return (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(),
				new Class<?>[] { HttpHeaders.class },
				(proxy, method, args) -> "getHeaderString".equals(method.getName()) && "Authorization".equals(args[0])
						? "JWT " + token
						: null);
	}
}

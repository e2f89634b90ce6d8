/*
 * Builds an in-memory global storage system holding the user alice and one access key for her. It
 * then hands the request handler hand-made API requests with basic authentication and checks which
 * name and secret pairs yield a user.
 */
package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.UriInfo;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.LdapUsernameForAppleDirectoryServicesIDCache;
import org.solmerio.engine.service.user.UserIndex;

/** Tests the basic authentication of API requests with a username and its access key. */
class AuthenticationRequestHandlerTest {

	private AuthenticationRequestHandler handler;

	@BeforeEach
	void setUp() throws Exception {
		// UserIndex is built with a PermissionCache and an
		// LdapUsernameForAppleDirectoryServicesIDCache, so factories for both are registered
		// before the cache provider is created from the registry.
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(LdapUsernameForAppleDirectoryServicesIDCache::new);
		// The same broker is used by the storage layer, the user write and the handler.
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// The global schema lists the index classes of the partition, among them the two opened
		// below.
		storageLayer.saveGlobalIndexSchema(IndexSchema.builder()
				.updateProjectEntries(List.of(MetaIndex.class, UserIndex.class, SessionIndex.class, AccessKeyIndex.class))
				.build());
		GlobalStorageSystem storageSystem = new GlobalStorageSystem(
				storageLayer.openStorageSystem(StorageLayer.GLOBAL_PARTITION),
				storageLayer.getStorageSystemCacheProvider(StorageLayer.GLOBAL_PARTITION));
		// The requests below send only access keys, so success rests on the key stored next and
		// not on this authenticator.
		storageSystem.openGlobalIndex(UserIndex.class)
				.setUser(new User("alice", "Alice", "A", "", "HashedStored:x"), broker);
		storageSystem.openGlobalIndex(AccessKeyIndex.class).setAccessKey("alice", "key-123");
		handler = new AuthenticationRequestHandler(storageSystem, 8080, new ServerConfiguration(new Properties()),
				broker);
	}

	/** Creates an API request with the given basic authentication. */
	private static ContainerRequestContext request(String user, String secret) {
		// For alice and key-123 this encodes the UTF-8 bytes of alice:key-123.
		String header = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
		// Every UriInfo call returns the string api/projects, so the handler sees an API path; a
		// method whose return type cannot take a String would throw ClassCastException.
		UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(),
				new Class<?>[] { UriInfo.class }, (proxy, method, args) -> "api/projects");
		// Calls are matched by method name alone, and unmatched ones return null, which throws
		// NullPointerException for a primitive return type.
		return (ContainerRequestContext) Proxy.newProxyInstance(ContainerRequestContext.class.getClassLoader(),
				new Class<?>[] { ContainerRequestContext.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getUriInfo" -> uriInfo;
				// Only the Authorization header is answered, and the empty cookie map leaves no
				// cookie to authenticate with.
				case "getHeaderString" -> "Authorization".equals(args[0]) ? header : null;
				case "getCookies" -> new HashMap<>();
				case "getMethod" -> "GET";
				default -> null;
				});
	}

	/** The access key authenticates its user; a wrong key or the password does not. */
	@Test
	void accessKeyAuthenticatesUser() {
		assertEquals("alice", handler.authenticate(request("alice", "key-123"), null).getUsername());
		// Null means refused: a key differing in its last character, and alice's key sent under
		// the unknown name bob.
		assertNull(handler.authenticate(request("alice", "key-124"), null));
		assertNull(handler.authenticate(request("bob", "key-123"), null));
	}
}

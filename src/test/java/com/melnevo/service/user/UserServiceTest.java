/*
 * Sets up an in-memory global storage holding an administrator, then tests the user service as
 * different callers see it. setUp stores the default roles and an "admin" user whose group holds
 * admin permissions. serviceFor builds a service for any stored user; its injected service info
 * answers with that user, the user's permissions computed at call time, the shared storage and the
 * broker. Tests create users through the admin's service and check what autocompletion returns for
 * each caller.
 */
package com.melnevo.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.ws.rs.ForbiddenException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.LdapUsernameForAppleDirectoryServicesIDCache;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/** Tests creating users and finding them through the user service, as the caller's permissions allow. */
class UserServiceTest {

	/**
	 * One broker is shared by the cache provider, the storage layer, the stored admin and every
	 * service built by serviceFor.
	 */
	private final LocalMessageBroker broker = new LocalMessageBroker();

	private GlobalStorageSystem storageSystem;

	@BeforeEach
	void setUp() throws StorageException {
		// The authentication manager is one instance for the whole test run, so the authenticator
		// is registered only while the manager is not initialized.
		AuthenticationManager manager = AuthenticationManager.getInstance();
		if (!manager.isInitialized()) {
			manager.registerAuthenticator(HashedStoredPasswordAuthenticator.class);
		}
		// Both cache factories are put in the global registry before the cache provider is created
		// from it when the storage layer is built below.
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(LdapUsernameForAppleDirectoryServicesIDCache::new);
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// The schema lists every index the tests open, and it is saved before the global partition
		// is opened on the next step.
		storageLayer.saveGlobalIndexSchema(IndexSchema.builder().updateProjectEntries(List.of(MetaIndex.class,
				UserIndex.class, UserGroupIndex.class, PermissionIndex.class, SessionIndex.class, AccessKeyIndex.class))
				.build());
		storageSystem = new GlobalStorageSystem(storageLayer.openStorageSystem(StorageLayer.GLOBAL_PARTITION),
				storageLayer.getStorageSystemCacheProvider(StorageLayer.GLOBAL_PARTITION));

		// Creates the default roles, then the "admin" user in group "Administrators", linked in
		// both directions. It stores the group and the user and grants admin permissions to the
		// group, so the admin holds its rights through that group.
		PermissionIndex permissionIndex = storageSystem.openGlobalIndex(PermissionIndex.class);
		PermissionUtils.createDefaultRoles(permissionIndex);
		UserGroup adminGroup = new UserGroup("Administrators");
		User admin = new User("admin", "Admin", "Istrator", "", "HashedStored:x");
		adminGroup.addUser(admin);
		admin.addGroup(adminGroup);
		storageSystem.openGlobalIndex(UserGroupIndex.class).setGroup(adminGroup);
		storageSystem.openGlobalIndex(UserIndex.class).setUser(admin, broker);
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
	}

	/** Returns a user service acting for the stored user with the given name. */
	private UserService serviceFor(String username) throws Exception {
		// The user must already be stored; its permissions come from its groups and the permission
		// index as they stand at this call.
		User user = storageSystem.openGlobalIndex(UserIndex.class).getValue(username);
		PermissionIndex permissionIndex = storageSystem.openGlobalIndex(PermissionIndex.class);
		// A new permission cache on each call keeps earlier results out, so a service built after
		// a role change sees the new roles, which roleAssignmentChangesVisibleUsers depends on.
		SynchronizedCacheAccess<PermissionCache> cacheAccess = new SynchronizedCacheAccess<>(new PermissionCache(),
				null, "permissions");
		ServicePermissions permissions = new ServicePermissions(new UserPermissionsProvider(
				storageSystem.openGlobalIndex(UserGroupIndex.class), permissionIndex, cacheAccess)
				.getUserPermissions(user), null, null, permissionIndex);
		// The proxy answers four getters by method name; any other call throws
		// UnsupportedOperationException naming the method, which then shows in the failing test.
		IMelnevoServiceInfo serviceInfo = (IMelnevoServiceInfo) Proxy.newProxyInstance(
				IMelnevoServiceInfo.class.getClassLoader(), new Class<?>[] { IMelnevoServiceInfo.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getGlobalStorageSystem" -> storageSystem;
				case "getPermissions" -> permissions;
				case "getUser" -> user;
				case "getMessageBroker" -> broker;
				default -> throw new UnsupportedOperationException(method.getName());
				});
		UserService service = new UserService();
		// The service info is the private field serviceInfo declared in ApiBase, so it is set by
		// reflection on the new service.
		Field field = ApiBase.class.getDeclaredField("serviceInfo");
		field.setAccessible(true);
		field.set(service, serviceInfo);
		return service;
	}

	private static UserService.UserData userData(String username, String firstName, String lastName) {
		return new UserService.UserData(username, firstName, lastName, username + "@example.org", null, false,
				List.of(), HashedStoredPasswordAuthenticator.AUTHENTICATOR_NAME, Set.of(), "secret".toCharArray());
	}

	/**
	 * Users created by the admin are found by autocompletion, those whose full name starts with the token first; a
	 * regular expression is matched against the displayed name.
	 */
	@Test
	void createdUsersAreFoundByAutocompletion() throws Exception {
		UserService adminService = serviceFor("admin");
		adminService.putUser("Abbott", userData("Abbott", "Abbott", "Bonner"));
		adminService.putUser("bob", userData("bob", "Bob", "Builder"));

		// Three users exist: the admin from setUp, Abbott and bob. "BO" matches both new users
		// regardless of case. Bob Builder comes first because his full name starts with the token,
		// while Abbott Bonner matches only at his last name, and the username "Abbott" is listed
		// in lower case. A limit of 1 keeps only the first hit, "^abb" matches the name starting
		// with "Abbott" regardless of case, and an empty token returns nothing.
		assertEquals(3, adminService.getAllUsers().size());
		assertEquals(List.of("Bob Builder [bob]", "Abbott Bonner [abbott]"),
				adminService.findWithAutocompletion("BO", false, 50));
		assertEquals(List.of("Bob Builder [bob]"), adminService.findWithAutocompletion("bo", false, 1));
		assertEquals(List.of("Abbott Bonner [abbott]"), adminService.findWithAutocompletion("^abb", true, 50));
		assertEquals(List.of(), adminService.findWithAutocompletion("", false, 50));
	}

	/** A user without roles sees only itself and may create no users, until a viewer role is assigned. */
	@Test
	void roleAssignmentChangesVisibleUsers() throws Exception {
		UserService adminService = serviceFor("admin");
		adminService.putUser("bob", userData("bob", "Bob", "Builder"));
		adminService.putUser("carol", userData("carol", "Carol", "Bobbin"));

		// Carol has no role yet. Searching "bob" returns only herself, matched through "Bobbin",
		// because bob is hidden from her, and creating a user is refused with ForbiddenException.
		UserService carolService = serviceFor("carol");
		assertEquals(List.of("Carol Bobbin [carol]"), carolService.findWithAutocompletion("bob", false, 50));
		assertThrows(ForbiddenException.class, () -> carolService.putUser("dave", userData("dave", "Dave", "D")));

		// Granting carol the viewer role on the users scope for "bob" makes bob visible to her. A
		// fresh service is built because serviceFor reads permissions only when it is called.
		User carol = storageSystem.openGlobalIndex(UserIndex.class).getValue("carol");
		storageSystem.openGlobalIndex(PermissionIndex.class).changeBasicRoleAssignments(EBasicPermissionScope.USERS,
				"bob", new RoleChange(carol, EBasicRole.VIEWER.getReadableName()));
		assertEquals(List.of("Bob Builder [bob]", "Carol Bobbin [carol]"),
				serviceFor("carol").findWithAutocompletion("bob", false, 50));
	}
}

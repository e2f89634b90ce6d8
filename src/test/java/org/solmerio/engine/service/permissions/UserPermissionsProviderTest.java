/*
 * Builds a UserPermissionsProvider over in-memory stores and checks which global, basic and
 * project permissions it derives from group memberships and role assignments. Before each test,
 * setUp wires the group index, the permission index and the provider to one
 * SynchronizedCacheAccess and creates the default roles, so every test starts from empty stores
 * that already hold the built-in roles. The tests then change groups or role assignments through
 * the indexes and read permissions back through getUserPermissions, so each change must be visible
 * at once.
 */
package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

/** Tests that permissions are computed from the role assignments stored in the {@link PermissionIndex}. */
class UserPermissionsProviderTest {

	private static final PublicProjectId PROJECT = new PublicProjectId("project");

	private UserGroupIndex groupIndex;

	private PermissionIndex permissionIndex;

	private UserPermissionsProvider provider;

	@BeforeEach
	void setUp() throws StorageException {
		// One cache access is handed to the group index, the permission index and the provider, so
		// all three share the same PermissionCache.
		SynchronizedCacheAccess<PermissionCache> cacheAccess = new SynchronizedCacheAccess<>(new PermissionCache(),
				null, "permissions");
		groupIndex = new UserGroupIndex(new InMemoryStore(), cacheAccess);
		permissionIndex = new PermissionIndex(new InMemoryStore(), cacheAccess);
		provider = new UserPermissionsProvider(groupIndex, permissionIndex, cacheAccess);
		// The tests assign default roles such as DEVELOPER and ARCHITECT by name, so those roles
		// are created here, before each test.
		PermissionUtils.createDefaultRoles(permissionIndex);
	}

	/** Creates a user that is member of the given groups, which are stored. */
	private User createUser(String name, UserGroup... groups) throws StorageException {
		User user = new User(name, "First", "Last", "", "HashedStored:x");
		// Membership is set on both sides, and each group is stored only after the user is added,
		// so the group index holds the member; with no groups the user belongs to none.
		for (UserGroup group : groups) {
			group.addUser(user);
			user.addGroup(group);
			groupIndex.setGroup(group);
		}
		return user;
	}

	/** Members of the admin group get every global permission and may edit all users. */
	@Test
	void adminGroupGrantsAllPermissions() throws StorageException {
		UserGroup adminGroup = new UserGroup("Administrators");
		User admin = createUser("admin", adminGroup);
		// Admin permissions go to the group after the user joined it, so they reach the user only
		// through the group.
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
		// bob has no groups; he is the target of the admin's USERS checks and the user whose own
		// permissions must stay empty.
		User other = createUser("bob");

		UserPermissions permissions = provider.getUserPermissions(admin);
		assertTrue(permissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES));
		assertTrue(permissions.getBasicPermissions().hasBasicPermission(EBasicPermissionScope.USERS, "bob",
				EBasicPermission.DELETE));
		assertTrue(permissions.getProjectPermissions().hasAnyProjectPermission(EProjectPermission.EDIT_ROLES));

		UserPermissions otherPermissions = provider.getUserPermissions(other);
		assertFalse(otherPermissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES));
		// Where hasGlobalPermission gives false, checkGlobalPermission throws ForbiddenException.
		assertThrows(ForbiddenException.class,
				() -> otherPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES));
		assertFalse(otherPermissions.getBasicPermissions().hasBasicPermission(EBasicPermissionScope.USERS, "admin",
				EBasicPermission.EDIT));
	}

	/** A project role grants its permissions on that project only, and removing it takes effect at once. */
	@Test
	void projectRoleGrantsPermissionsOnItsProject() throws StorageException {
		User user = createUser("bob");
		// The role is named by its readable name and assigned on PROJECT only.
		permissionIndex.changeProjectRoleAssignments(PROJECT,
				new RoleChange(user, DefaultProjectRoles.DEVELOPER.getReadableName()));

		PermissionLookup<EProjectPermission> lookup = provider.getUserPermissions(user).getProjectPermissions()
				.getProjectPermissionLookup();
		// The lookup takes the project's public id as a string: DEVELOPER gives VIEW but not EDIT
		// on "project", and nothing on "other".
		assertTrue(lookup.hasPermission("project", EProjectPermission.VIEW));
		assertFalse(lookup.hasPermission("project", EProjectPermission.EDIT));
		assertFalse(lookup.hasPermission("other", EProjectPermission.VIEW));

		// The current assignments are copied into a new set, so the removal set is separate from
		// what getProjectRoles returned.
		Set<RoleAssignment> removed = new HashSet<>(permissionIndex.getProjectRoles(PROJECT));
		// No additions and all current assignments as removals leave PROJECT with no roles; asking
		// the provider again must then show no VIEW on any project.
		permissionIndex.changeProjectRoleAssignments(PROJECT, new RoleChange(new HashSet<>(), removed));
		assertFalse(provider.getUserPermissions(user).getProjectPermissions()
				.hasAnyProjectPermission(EProjectPermission.VIEW));
	}

	/** A role assigned to a group reaches its members, also after the role was renamed. */
	@Test
	void groupRoleReachesMembersAfterRename() throws StorageException {
		UserGroup group = new UserGroup("developers");
		User user = createUser("carol", group);
		permissionIndex.changeProjectRoleAssignments(PROJECT,
				new RoleChange(group, DefaultProjectRoles.ARCHITECT.getReadableName()));
		// The role stored under ARCHITECT's readable name is replaced by "Designer" with VIEW and
		// EDIT_ARCHITECTURES; the group assignment made before must still point to it.
		permissionIndex.setProjectRole(DefaultProjectRoles.ARCHITECT.getReadableName(), new ProjectRole("Designer",
				"renamed", EProjectPermission.VIEW, EProjectPermission.EDIT_ARCHITECTURES));

		PermissionLookup<EProjectPermission> lookup = provider.getUserPermissions(user).getProjectPermissions()
				.getProjectPermissionLookup();
		assertTrue(lookup.hasPermission("project", EProjectPermission.EDIT_ARCHITECTURES));
	}

	/** A group grants its members VIEW on the group, but not on a user who merely bears the group's name. */
	@Test
	void groupGrantsNoViewOnUserNamedLikeIt() throws StorageException {
		// dave is in group "erin"; no user named erin exists.
		BasicPermissions permissions = provider.getUserPermissions(createUser("dave", new UserGroup("erin")))
				.getBasicPermissions();
		assertTrue(permissions.hasBasicPermission(EBasicPermissionScope.GROUPS, "erin", EBasicPermission.VIEW));
		// Scopes are separate: VIEW on the name "erin" holds in GROUPS but not in USERS.
		assertFalse(permissions.hasBasicPermission(EBasicPermissionScope.USERS, "erin", EBasicPermission.VIEW));
	}

	/** The built-in admin roles can be neither changed nor removed. */
	@Test
	void immutableRolesAreProtected() {
		// Removing the instance admin role and replacing the project admin role are both refused
		// with BadRequestException.
		assertThrows(BadRequestException.class,
				() -> permissionIndex.removeGlobalRole(DefaultGlobalRoles.INSTANCE_ADMIN_ROLE_NAME));
		assertThrows(BadRequestException.class, () -> permissionIndex.setProjectRole(
				DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME, new ProjectRole("Project Administrator", "",
						EProjectPermission.VIEW)));
	}
}

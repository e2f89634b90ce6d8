/*
 * Exposes REST endpoints for listing, reading, creating, renaming, updating and deleting user
 * groups, plus name autocompletion. Each public endpoint either filters groups through the
 * caller's permissions or hands off to helpers inherited from ElementListServiceBase. The
 * overridden protected hooks supply the group-specific steps: looking a group up by name, syncing
 * memberships, assigning ownership, and cleaning up permissions and dashboard access entries. The
 * group named "Administrators" gets special rules: it cannot be renamed or deleted, and a member
 * cannot drop themselves from it.
 */
package com.melnevo.service.user;

import com.melnevo.index.dashboard.DashboardAccessEntry;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.PrefixPriorityComparator;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to allow management of {@link UserGroup}s. */
@Path("api/user-groups")
public class UserGroupService extends ElementListServiceBase<UserGroup> {

	/** Returns a list of all available groups */
	@GET
	@Operation(summary = "Get all user groups", description = "Retrieves all available user groups in the system.", tags = {
			"Groups", "Users" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return groups visible to current user.")
	public List<UserGroup> getAllUserGroups() throws StorageException {
		// Filtering goes through the caller's permissions, so the result can be a strict subset of
		// the groups in the index.
		return PermissionFilterUtils.getVisibleGroups(getPermissions(), getGroupIndex());
	}

	/** Returns a list of all available group names */
	@GET
	@Operation(summary = "Get all user group names", description = "Retrieves the names of all available user groups in the system.", tags = {
			"Groups", "Users" })
	@Path("names")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return group names visible to current user.")
	public List<String> getAllUserGroupNames() throws StorageException {
		// Uses the same permission filter as getAllUserGroups and keeps only the names, in the
		// order of the filtered list.
		return CollectionUtils.map(PermissionFilterUtils.getVisibleGroups(getPermissions(), getGroupIndex()),
				UserGroup::getName);

	}

	/** Gets the group with the provided name */
	@GET
	@RequiresBasicPermission(scope = EBasicPermissionScope.GROUPS, permissions = EBasicPermission.VIEW, entityPathParameter = "userGroupName")
	@Operation(summary = "Get a user group", description = "Get the user group identified by the given name.", tags = {
			"Groups", "Users" }, responses = @ApiResponse(responseCode = "404", description = "User group with given name does not exist."))
	@Path("{userGroupName}")
	public UserGroup getUserGroup(
			@Parameter(description = "Name of the requested user group.") @PathParam("userGroupName") String userGroupName)
			throws StorageException {
		// The lookup resolves through the getElement override; the annotation documents a 404 for
		// an unknown name.
		return getElementWithExistsCheck(userGroupName);
	}

	/** Deletes the group identified by the given name */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.GROUPS, permissions = EBasicPermission.DELETE, entityPathParameter = "userGroupName")
	@Operation(summary = "Delete user group", description = "Deletes the user group identified by the given name from the system", tags = {
			"Groups", "Users" }, responses = @ApiResponse(responseCode = "404", description = "User group identified by the given name does not exist in the system."))
	@Path("{userGroupName}")
	public void deleteUserGroup(
			@Parameter(description = "Name of the user group to delete") @PathParam("userGroupName") String userGroupName)
			throws StorageException {
		// The group is resolved first, so an unknown name fails before any permission or
		// membership cleanup starts.
		UserGroup userGroup = getElementWithExistsCheck(userGroupName);
		deleteElementAndPermissions(userGroup);
	}

	/** Creates a new user group */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_GROUPS)
	@Operation(summary = "Create user group", description = "Creates new user group.", tags = { "Groups", "Users" })
	public void createUserGroup(
			@RequestBody(required = true) UserGroup userGroup) throws StorageException {

		createElementAndPermissions(userGroup);
	}

	/** Updates the user group with the specified name */
	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.GROUPS, permissions = EBasicPermission.EDIT, entityPathParameter = "oldUserGroupName")
	@Operation(summary = "Update user group", description = "Updates the user group identified by the given name with the value in the request body.", tags = {
			"Groups", "Users" })
	@Path("{oldUserGroupName}")
	public void updateUserGroup(@RequestBody(required = true) UserGroup newUserGroup,
			@Parameter(description = "Old name of the user group to change") @PathParam("oldUserGroupName") String oldUserGroupName)
			throws StorageException {
		// The path name identifies the stored group. The body's name may differ, and updateElement
		// treats that difference as a rename.
		UserGroup oldUserGroup = getElementWithExistsCheck(oldUserGroupName);
		updateElement(oldUserGroup, newUserGroup);
	}

	/**
	 * Finds all user group names matching the given search term (see
	 * {@link EntityFilterHelper}).
	 */
	@GET
	@Path("find")
	@Tag(name = "Users")
	@ServiceType(EServiceType.WEB_UI)
	@RequiresNoPermission
	public Collection<String> findWithAutocompletion(@QueryParam("token") String searchQuery,
			@QueryParam("regex") boolean regex, @QueryParam("max_matches") @DefaultValue("50") int maxResults)
			throws StorageException {
		// An empty token short-circuits to an empty list without opening any index.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}

		// Autocompletion only ever sees groups visible to the caller, so hidden group names cannot
		// leak through suggestions.
		List<String> visibleUserGroupNames = CollectionUtils.map(getVisibleUserGroups(), UserGroup::getName);

		// The helper matches names against the token, either as text or as a regex when the flag
		// is set, and returns at most maxResults names (50 by default). The comparator is built
		// from the same query and flag and orders the matches.
		return new EntityFilterHelper<String>()
				.filter(visibleUserGroupNames, searchQuery, regex, maxResults,
						new PrefixPriorityComparator<>(searchQuery, regex))
				.collect(Collectors.toList());
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(UserGroup userGroup) throws StorageException {
		// The caller becomes owner of the new group in the GROUPS scope. Ownership is keyed by
		// group name, which is why a rename must move permissions.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.GROUPS,
				userGroup.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup getElement(String userGroup) throws StorageException {
		return getGroupIndex().getValue(userGroup);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(UserGroup oldUserGroup, UserGroup newUserGroup)
			throws StorageException {

		// The current user's name feeds the self-removal guard below.
		String currentUserName = getUser().getUsername();

		String oldUserGroupName = oldUserGroup.getName();
		String newUserGroupName = newUserGroup.getName();

		// Renaming away from "Administrators" is rejected with a 400 before anything is written;
		// for example, old "Administrators" and new "Admins" fails here.
		if (oldUserGroupName.equals("Administrators")
				&& !newUserGroupName.equals("Administrators")) {
			throw new BadRequestException("The group Administrators can't be renamed.");
		}
		// This guard also applies when another group is renamed to "Administrators": if the caller
		// was in the old member list but is missing from the new one, the request is rejected.
		if (newUserGroupName.equals("Administrators")
				&& oldUserGroup.getUserNames().contains(currentUserName)
				&& !newUserGroup.getUserNames().contains(currentUserName)) {
			throw new BadRequestException("Users aren't allowed to remove themselves from the group Administrators.");
		}

		// Both group versions, the user and group indexes, and the message broker go to
		// UserGroupUtils. This membership update runs before the rename handling and before the
		// index entry is replaced.
		UserGroupUtils.updateGroupMembership(oldUserGroup, newUserGroup, getIndexLayer().openGlobalIndex(UserIndex.class),
				getIndexLayer().openGlobalIndex(UserGroupIndex.class), getIndexLayer().getMessageBroker());

		if (!oldUserGroupName.equals(newUserGroupName)) {
			// group was renamed, so transfer permission and replace occurrences in
			// all dashboard 'viewedByGroups'
			PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
			permissionIndex.moveOrCopyGroupPermissions(oldUserGroupName, newUserGroupName, true);

			DashboardUtils.updateAccessEntries(openGlobalIndex(DashboardIndex.class), DashboardAccessEntry.EType.GROUP,
					oldUserGroupName, newUserGroupName);
		}

		// The old entry is removed before the new one is stored. On a rename (for example "Dev" to
		// "Developers") the "Dev" key disappears; without a rename the same key is simply
		// rewritten.
		getGroupIndex().removeGroup(oldUserGroupName);
		getGroupIndex().setGroup(newUserGroup);

	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(UserGroup userGroup) throws StorageException {
		String userGroupName = userGroup.getName();
		// Deleting "Administrators" fails with a 400 before any member is detached or the index is
		// touched.
		if (userGroupName.equals("Administrators")) {
			throw new BadRequestException("The group Administrators can't be deleted.");
		} else {
			// Every member is detached through the user index and the broker from serviceInfo.
			UserGroupUtils.removeAllUsersFromGroup(userGroup, getUserIndex(), serviceInfo.getMessageBroker());
		}
		// The group entry is removed only after its members have been detached.
		getGroupIndex().removeGroup(userGroupName);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(UserGroup userGroup) throws StorageException {
		// Every user named in the request body's member list is added to the group, using the user
		// and group indexes and the message broker.
		UserGroupUtils.addToGroup(userGroup, userGroup.getUserNames(), getIndexLayer().openGlobalIndex(UserIndex.class),
				getIndexLayer().openGlobalIndex(UserGroupIndex.class), getIndexLayer().getMessageBroker());
	}

	/**
	 * Removes permissions and dashboard access entries of the group.
	 */
	@Override
	protected void deletePermissions(UserGroup deletedGroup) throws StorageException {
		String groupName = deletedGroup.getName();
		// Clears GROUPS-scope role assignments keyed by the group's name, such as the ownership
		// set in createPermissions.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(EBasicPermissionScope.GROUPS,
				groupName);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// Project roles held by the group are deleted separately from its basic role assignments.
		permissionIndex.deleteProjectRolesForGroup(groupName);

		// The single name is wrapped in a set because removeAccessEntries takes a set of names.
		DashboardUtils.removeAccessEntries(openGlobalIndex(DashboardIndex.class), DashboardAccessEntry.EType.GROUP,
				Set.of(groupName));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<String> listElementNames() throws StorageException {
		// Only names of groups visible to the caller are listed.
		return CollectionUtils.map(getVisibleUserGroups(), UserGroup::getName);
	}

	/**
	 * Returns all user groups that are visible to the caller.
	 */
	private List<UserGroup> getVisibleUserGroups() throws StorageException {
		// Opens the same global UserGroupIndex as getGroupIndex, so this matches the filtering in
		// getAllUserGroups.
		return PermissionFilterUtils.getVisibleGroups(getPermissions(), openGlobalIndex(UserGroupIndex.class));
	}

	/** Returns the global {@link UserGroupIndex}. */
	private UserGroupIndex getGroupIndex() throws StorageException {
		return openGlobalIndex(UserGroupIndex.class);
	}

	/** Returns the global {@link UserIndex}. */
	private UserIndex getUserIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class);
	}
}

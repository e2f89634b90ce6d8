package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Imports a group and its members from an authentication tool.
 *
 * @param <T>
 *            the type of the users the tool returns.
 */
public abstract class ImportGroupsStrategyBase<T> {

	/** Returns the members of the group, throws {@link AuthenticationEntityNotFoundException} if it is unknown. */
	protected abstract List<T> findGroupMembers(String groupName) throws AuthenticationToolException;

	/** Converts a user of the tool to a user of this instance. */
	protected abstract User convertUser(T remoteUser);

	/** Creates the group of this instance for the group of the tool. */
	protected abstract UserGroup createGroup(String groupName);

	/**
	 * Imports the group with all members that don't exist yet and makes the current user owner of the group and the
	 * new users. Returns the names of the imported users.
	 */
	public List<String> performImport(UserGroupIndex groupIndex, UserIndex userIndex, ServerOptionIndex optionIndex,
			String groupName, ServicePermissions permissions, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		if (groupIndex.getUserGroup(groupName) != null) {
			throw new AuthenticationToolException("The group already exists: " + groupName);
		}
		List<T> members = findGroupMembers(groupName);
		List<String> importedUserNames = new ArrayList<>();
		HashSet<String> memberNames = new HashSet<>();
		for (T member : members) {
			User user = convertUser(member);
			memberNames.add(user.getUsername());
			if (userIndex.getUser(user.getUsername()) == null) {
				userIndex.setUser(user, messageBroker);
				permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
						user.getUsername());
				importedUserNames.add(user.getUsername());
			}
		}
		UserGroup group = createGroup(groupName);
		UserGroupUtils.addToGroup(group, memberNames, userIndex, groupIndex, messageBroker);
		permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.GROUPS, group.getName());
		return importedUserNames;
	}
}

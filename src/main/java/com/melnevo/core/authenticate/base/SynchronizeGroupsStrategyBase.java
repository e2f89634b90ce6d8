package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Synchronizes the groups imported from an authentication tool with the tool. A group deleted in the tool keeps
 * existing here, without members, so that its permissions are preserved.
 *
 * @param <T>
 *            the type of the users the tool returns.
 */
public abstract class SynchronizeGroupsStrategyBase<T> {

	/** The tool the groups originate from. */
	private final EAuthenticationTool authenticationTool;

	/** Constructor. */
	protected SynchronizeGroupsStrategyBase(EAuthenticationTool authenticationTool) {
		this.authenticationTool = authenticationTool;
	}

	/** Returns the members of the group in the tool, or empty if the group was deleted there. */
	protected abstract Optional<List<T>> findGroupMembers(String remoteGroupName) throws AuthenticationToolException;

	/** Converts a user of the tool to a user of this instance. */
	protected abstract User convertUser(T remoteUser);

	/** Synchronizes all groups that originate from the server and returns their names. */
	public List<String> synchronizeAllGroups(String serverName, UserIndex userIndex, UserGroupIndex groupIndex,
			ServerOptionIndex optionIndex, GlobalAnalysisProgressIndex progressIndex, PermissionIndex permissionIndex,
			IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		List<String> synchronizedGroups = new ArrayList<>();
		for (UserGroup group : groupIndex.getAllUserGroups().extractSecondList()) {
			if (group.originatesFrom(authenticationTool, serverName)) {
				synchronizeGroup(group, userIndex, groupIndex, messageBroker);
				synchronizedGroups.add(group.getName());
			}
		}
		return synchronizedGroups;
	}

	/** Synchronizes a single group with the server. */
	public void synchronizeSingleGroup(String groupName, String serverName, UserIndex userIndex,
			UserGroupIndex groupIndex, ServerOptionIndex optionIndex, GlobalAnalysisProgressIndex progressIndex,
			IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		UserGroup group = groupIndex.getUserGroup(groupName);
		if (group == null || !group.originatesFrom(authenticationTool, serverName)) {
			throw new AuthenticationEntityNotFoundException(
					"No group " + groupName + " imported from " + authenticationTool + " server " + serverName);
		}
		synchronizeGroup(group, userIndex, groupIndex, messageBroker);
	}

	/** Sets the members of the group to those in the tool, importing missing users. */
	private void synchronizeGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
			IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		Optional<List<T>> members = findGroupMembers(group.getRemoteGroup());
		if (members.isEmpty()) {
			UserGroupUtils.removeAllUsersFromGroup(group, userIndex, groupIndex, messageBroker);
			return;
		}
		Set<String> memberNames = new HashSet<>();
		for (T member : members.get()) {
			User user = convertUser(member);
			memberNames.add(user.getUsername());
			if (userIndex.getUser(user.getUsername()) == null) {
				userIndex.setUser(user, messageBroker);
			}
		}
		UserGroup updatedGroup = new UserGroup(group.getName(), group.getAuthenticationTool(), group.getRemoteGroup(),
				group.getRemoteServer());
		updatedGroup.addUserNames(memberNames);
		UserGroupUtils.updateGroupMembership(group, updatedGroup, userIndex, groupIndex, messageBroker);
	}
}

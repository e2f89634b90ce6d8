package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Imports users from an authentication tool.
 *
 * @param <T>
 *            the type of the users the tool returns.
 */
public abstract class ImportUsersStrategyBase<T> {

	/** Returns the users of the tool with the given name (empty if there are none). */
	protected abstract List<T> findUsers(String userName) throws AuthenticationToolException;

	/** Converts a user of the tool to a user of this instance. */
	protected abstract User convertUser(T remoteUser);

	/**
	 * Imports the users with the given name and makes the current user their owner. Returns the names of the
	 * imported users.
	 */
	public List<String> performImport(UserIndex userIndex, ServerOptionIndex optionIndex, String userName,
			ServicePermissions permissions, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		List<T> remoteUsers = findUsers(userName);
		if (remoteUsers.isEmpty()) {
			throw new AuthenticationEntityNotFoundException("User not found on server: " + userName);
		}
		List<String> importedUserNames = new ArrayList<>();
		List<User> users = new ArrayList<>();
		for (T remoteUser : remoteUsers) {
			User user = convertUser(remoteUser);
			if (userIndex.getUser(user.getUsername()) != null) {
				throw new AuthenticationToolException("The user already exists: " + user.getUsername());
			}
			users.add(user);
		}
		for (User user : users) {
			userIndex.setUser(user, messageBroker);
			permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
					user.getUsername());
			importedUserNames.add(user.getUsername());
		}
		return importedUserNames;
	}
}

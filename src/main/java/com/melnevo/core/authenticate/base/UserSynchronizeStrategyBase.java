package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;

/**
 * Synchronizes the details (names, e-mail address, aliases) of users with an authentication tool.
 *
 * @param <T>
 *            the type of the users the tool returns.
 */
public abstract class UserSynchronizeStrategyBase<T> {

	/** Returns whether the user was imported from the server of this strategy. */
	protected abstract boolean isUserOfServer(User user);

	/** Returns the user of the tool with the given name, or empty if there is none. */
	protected abstract Optional<T> findUser(String userName) throws AuthenticationToolException;

	/** Converts a user of the tool to a user of this instance. */
	protected abstract User convertUser(T remoteUser);

	/** Synchronizes all users of the server and returns their names. */
	public List<String> synchronizeUsers(ServerOptionIndex optionIndex, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		List<String> synchronizedUsers = new ArrayList<>();
		for (User user : userIndex.getAllUsers()) {
			if (isUserOfServer(user)) {
				try {
					synchronizeUser(optionIndex, userIndex, user, messageBroker);
					synchronizedUsers.add(user.getUsername());
				} catch (AuthenticationEntityNotFoundException e) {
					// User no longer exists on the server; continue with the remaining users.
				}
			}
		}
		return synchronizedUsers;
	}

	/** Synchronizes the user with the server, keeping groups, aliases and other details stored here. */
	public void synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
			IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		Optional<T> remoteUser = findUser(user.getUsername());
		if (remoteUser.isEmpty()) {
			throw new AuthenticationEntityNotFoundException("User not found on server: " + user.getUsername());
		}
		UserUtils.updateUserInIndex(userIndex, convertUser(remoteUser.get()), Optional.empty(), messageBroker);
	}
}

package com.melnevo.core.authenticate.base;

import java.util.List;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/**
 * Connects an external authentication tool (e.g. a directory server): lists its configured servers and creates the
 * strategies to import, complete and synchronize its users and groups.
 */
@IndexSubclasses
public interface IAuthenticationToolProvider {

	/** Returns the tool this provider connects. */
	EAuthenticationTool getAuthenticationTool();

	/** Returns the names of the configured servers of the tool. */
	List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException;

	/** Creates the strategy to import users from the server. */
	ImportUsersStrategyBase<?> createImportUsersStrategy(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy to import groups from the server. */
	ImportGroupsStrategyBase<?> createImportGroupsStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy to complete user names of the server. */
	AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy to complete group names of the server. */
	AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy to synchronize groups with the server. */
	SynchronizeGroupsStrategyBase<?> createSynchronizeGroupsStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy to synchronize users with the server. */
	UserSynchronizeStrategyBase<?> createSynchronizeUsersStrategy(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, AuthenticationToolException;
}

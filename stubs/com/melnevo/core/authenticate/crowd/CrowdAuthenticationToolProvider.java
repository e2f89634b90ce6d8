/*
 * Imports, completes and synchronizes users and groups from directories kept as server options,
 * each keyed by the server name that follows the option's selector prefix, with server names
 * listed in sorted order. Each strategy factory first looks up its directory by server name,
 * throwing AuthenticationEntityNotFoundException if none matches, and the returned strategy keeps
 * reading that copy, so later option edits are not seen by it. Converted users get the deny-all
 * authenticator, the server name in an additional field that user synchronization uses to
 * recognize its own users, and the person ID only when it is not empty. User lookup ignores case
 * but group lookup does not, and group members that match no user are dropped.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ImportGroupsStrategyBase;
import com.melnevo.core.authenticate.base.ImportUsersStrategyBase;
import com.melnevo.core.authenticate.base.SynchronizeGroupsStrategyBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;
import com.melnevo.core.authenticate.crowd.CrowdDirectoryOption.DirectoryUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.DenyAllAuthenticator;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.LdapUsernameForAppleDirectoryServicesIDCache;

/**
 * Stand-in, not the real Crowd connector: a Crowd directory server is a sign-in service that is not rebuilt here.
 * Its servers are the entries of {@link CrowdDirectoryOption}, from which users and groups are imported, completed and
 * synchronized. Imported users can't log in with a password of the directory (their authenticator denies all); an
 * administrator may give them another one.
 */
public class CrowdAuthenticationToolProvider implements IAuthenticationToolProvider {

	/** Additional field of an imported user holding the name of the server it was imported from. */
	public static final String SERVER_FIELD = "crowd.server";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	@Override
	public List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException {
		return new ArrayList<>(getDirectories(optionIndex).keySet());
	}

	/** Returns the configured directories by server name. */
	private static Map<String, CrowdDirectoryOption> getDirectories(ServerOptionIndex optionIndex)
			throws StorageException {
		String prefix = ServerOptionRegistry.SERVER_OPTION_CATEGORY + OptionRegistryBase.CATEGORY_SEPARATOR
				+ CrowdDirectoryOption.OPTION_ID + OptionRegistryBase.OPTION_SELECTOR_SEPARATOR;
		Map<String, CrowdDirectoryOption> directories = new java.util.TreeMap<>();
		for (Map.Entry<String, IOption> entry : ServerOptionRegistry
				.getServerMultiOptionAll(CrowdDirectoryOption.OPTION_ID, optionIndex).entrySet()) {
			if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof CrowdDirectoryOption directory) {
				directories.put(entry.getKey().substring(prefix.length()), directory);
			}
		}
		return directories;
	}

	/** Returns the directory of the server. */
	private static CrowdDirectoryOption getDirectory(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, AuthenticationEntityNotFoundException {
		CrowdDirectoryOption directory = getDirectories(optionIndex).get(serverName);
		if (directory == null) {
			throw new AuthenticationEntityNotFoundException("No Crowd server named " + serverName + " is available.");
		}
		return directory;
	}

	/** Returns the user of the directory with the given name (ignoring case). */
	private static Optional<DirectoryUser> findUser(CrowdDirectoryOption directory, String userName) {
		return directory.getUsers().stream().filter(user -> user.name().equalsIgnoreCase(userName)).findFirst();
	}

	/** Returns the members of the group of the directory, or empty if there is no such group. */
	private static Optional<List<DirectoryUser>> findMembers(CrowdDirectoryOption directory, String groupName) {
		List<String> memberNames = directory.getGroups().get(groupName);
		if (memberNames == null) {
			return Optional.empty();
		}
		return Optional.of(memberNames.stream().map(name -> findUser(directory, name)).flatMap(Optional::stream)
				.collect(Collectors.toList()));
	}

	/** Converts a user of the directory to a user of this instance, with its server and person ID. */
	private static User convertUser(DirectoryUser remoteUser, String serverName) {
		User user = new User(remoteUser.name(), remoteUser.firstName(), remoteUser.lastName(), remoteUser.emailAddress(),
				DenyAllAuthenticator.AUTHENTICATOR_IDENTIFIER);
		user.setAdditionalField(SERVER_FIELD, serverName);
		if (!remoteUser.personId().isEmpty()) {
			// the AppleConnect sign-in finds the user by this ID
			user.setAdditionalField(LdapUsernameForAppleDirectoryServicesIDCache.APPLE_DIRECTORY_SERVICES_ID_FIELD,
					remoteUser.personId());
		}
		return user;
	}

	@Override
	public ImportUsersStrategyBase<?> createImportUsersStrategy(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, AuthenticationToolException {
		CrowdDirectoryOption directory = getDirectory(optionIndex, serverName);
		return new ImportUsersStrategyBase<DirectoryUser>() {

			@Override
			protected List<DirectoryUser> findUsers(String userName) {
				return findUser(directory, userName).stream().collect(Collectors.toList());
			}

			@Override
			protected User convertUser(DirectoryUser remoteUser) {
				return CrowdAuthenticationToolProvider.convertUser(remoteUser, serverName);
			}
		};
	}

	@Override
	public ImportGroupsStrategyBase<?> createImportGroupsStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName)
			throws StorageException, AuthenticationToolException {
		CrowdDirectoryOption directory = getDirectory(optionIndex, serverName);
		return new ImportGroupsStrategyBase<DirectoryUser>() {

			@Override
			protected List<DirectoryUser> findGroupMembers(String groupName) throws AuthenticationToolException {
				return findMembers(directory, groupName).orElseThrow(() -> new AuthenticationEntityNotFoundException(
						"Group not found on server: " + groupName));
			}

			@Override
			protected User convertUser(DirectoryUser remoteUser) {
				return CrowdAuthenticationToolProvider.convertUser(remoteUser, serverName);
			}

			@Override
			protected UserGroup createGroup(String groupName) {
				return new UserGroup(groupName, EAuthenticationTool.CROWD, groupName, serverName);
			}
		};
	}

	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, AuthenticationToolException {
		CrowdDirectoryOption directory = getDirectory(optionIndex, serverName);
		return completion(directory.getUsers().stream().map(DirectoryUser::name).collect(Collectors.toList()));
	}

	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName)
			throws StorageException, AuthenticationToolException {
		CrowdDirectoryOption directory = getDirectory(optionIndex, serverName);
		return completion(new ArrayList<>(directory.getGroups().keySet()));
	}

	/** Completes the input from the given names: those starting with it (ignoring case), in their order. */
	private static AutoCompletionStrategyBase<String> completion(List<String> names) {
		return new AutoCompletionStrategyBase<String>() {

			@Override
			protected List<String> findCompletions(String input, int limit) {
				return names.stream().filter(name -> name.toLowerCase().startsWith(input.toLowerCase())).limit(limit)
						.collect(Collectors.toList());
			}

			@Override
			protected String getName(String entity) {
				return entity;
			}
		};
	}

	@Override
	public SynchronizeGroupsStrategyBase<?> createSynchronizeGroupsStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName)
			throws StorageException, AuthenticationToolException {
		CrowdDirectoryOption directory = getDirectory(optionIndex, serverName);
		return new SynchronizeGroupsStrategyBase<DirectoryUser>(EAuthenticationTool.CROWD) {

			@Override
			protected Optional<List<DirectoryUser>> findGroupMembers(String remoteGroupName) {
				return findMembers(directory, remoteGroupName);
			}

			@Override
			protected User convertUser(DirectoryUser remoteUser) {
				return CrowdAuthenticationToolProvider.convertUser(remoteUser, serverName);
			}
		};
	}

	@Override
	public UserSynchronizeStrategyBase<?> createSynchronizeUsersStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, AuthenticationToolException {
		CrowdDirectoryOption directory = getDirectory(optionIndex, serverName);
		return new UserSynchronizeStrategyBase<DirectoryUser>() {

			@Override
			protected boolean isUserOfServer(User user) {
				return serverName.equals(user.getAdditionalField(SERVER_FIELD));
			}

			@Override
			protected Optional<DirectoryUser> findUser(String userName) {
				return CrowdAuthenticationToolProvider.findUser(directory, userName);
			}

			@Override
			protected User convertUser(DirectoryUser remoteUser) {
				return CrowdAuthenticationToolProvider.convertUser(remoteUser, serverName);
			}
		};
	}
}

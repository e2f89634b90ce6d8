package com.melnevo.core.authenticate.base;

import com.melnevo.commons.annotation.ClassIndexUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for authentication tools and single sign-on options. */
public class AuthenticationToolUtils {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Text appended to errors of single sign-on logins. */
	private static final String ALTERNATIVE_LOGIN_TEXT = " You can still log in with your username and password on the login page.";

	/**
	 * Returns the provider for the given tool. If no provider for the tool is available, a provider without any
	 * server is returned, for which every server is unknown.
	 */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool tool) {
		for (Class<? extends IAuthenticationToolProvider> providerClass : ClassIndexUtils
				.getConcreteSubclasses(IAuthenticationToolProvider.class)) {
			if (providerClass == NoServerProvider.class) {
				continue;
			}
			try {
				IAuthenticationToolProvider provider = providerClass.getConstructor().newInstance();
				if (provider.getAuthenticationTool() == tool) {
					return provider;
				}
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Could not create authentication tool provider " + providerClass, e);
			}
		}
		return new NoServerProvider(tool);
	}

	/**
	 * Returns the name and value of the single sign-on option (a server multi-option) with the given server name. If
	 * no server name is given, the first option (by name) is used.
	 *
	 * @throws NotFoundException
	 *             if there is no such option.
	 */
	public static <T extends IOption> Pair<String, T> determineConnectOption(String optionName, String serverName,
			ServerOptionIndex optionIndex, Class<T> optionClass) throws StorageException {
		String keyPrefix = ServerOptionRegistry.SERVER_OPTION_CATEGORY + OptionRegistryBase.CATEGORY_SEPARATOR
				+ optionName;
		Map<String, IOption> optionsByName = new TreeMap<>();
		ServerOptionRegistry.getServerMultiOptionAll(optionName, optionIndex).forEach((key, option) -> {
			String name = key.substring(keyPrefix.length());
			if (name.startsWith(OptionRegistryBase.OPTION_SELECTOR_SEPARATOR)) {
				name = name.substring(OptionRegistryBase.OPTION_SELECTOR_SEPARATOR.length());
			} else if (!name.isEmpty()) {
				// A different option whose ID merely starts with the requested one.
				return;
			}
			optionsByName.put(name, option);
		});
		if (optionsByName.isEmpty()) {
			throw new NotFoundException(appendAlternativeLoginText("No option " + optionName + " is configured."));
		}
		String name = serverName;
		if (name == null) {
			name = optionsByName.keySet().iterator().next();
		}
		IOption option = optionsByName.get(name);
		if (option == null) {
			throw new NotFoundException(appendAlternativeLoginText("No option " + optionName + " named " + serverName
					+ " is configured."));
		}
		if (!optionClass.isInstance(option)) {
			throw new BadRequestException("The option " + optionName + "/" + name + " has an unexpected type.");
		}
		return new Pair<>(name, optionClass.cast(option));
	}

	/** Appends the hint that the user can still log in with username and password. */
	public static String appendAlternativeLoginText(String message) {
		return message + ALTERNATIVE_LOGIN_TEXT;
	}

	/** Provider for a tool that no provider is available for: it knows no servers. */
	private static class NoServerProvider implements IAuthenticationToolProvider {

		/** The tool. */
		private final EAuthenticationTool tool;

		/** Constructor. */
		private NoServerProvider(EAuthenticationTool tool) {
			this.tool = tool;
		}

		@Override
		public EAuthenticationTool getAuthenticationTool() {
			return tool;
		}

		@Override
		public List<String> getServerList(ServerOptionIndex optionIndex) {
			return new ArrayList<>();
		}

		/** Every server is unknown. */
		private AuthenticationEntityNotFoundException unknownServer(String serverName) {
			return new AuthenticationEntityNotFoundException("No " + tool + " server named " + serverName
					+ " is available.");
		}

		@Override
		public ImportUsersStrategyBase<?> createImportUsersStrategy(ServerOptionIndex optionIndex, String serverName)
				throws AuthenticationToolException {
			throw unknownServer(serverName);
		}

		@Override
		public ImportGroupsStrategyBase<?> createImportGroupsStrategy(ServerOptionIndex optionIndex,
				ExternalCredentialsIndex credentialsIndex, String serverName) throws AuthenticationToolException {
			throw unknownServer(serverName);
		}

		@Override
		public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
				String serverName) throws AuthenticationToolException {
			throw unknownServer(serverName);
		}

		@Override
		public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
				ExternalCredentialsIndex credentialsIndex, String serverName) throws AuthenticationToolException {
			throw unknownServer(serverName);
		}

		@Override
		public SynchronizeGroupsStrategyBase<?> createSynchronizeGroupsStrategy(ServerOptionIndex optionIndex,
				ExternalCredentialsIndex credentialsIndex, String serverName) throws AuthenticationToolException {
			throw unknownServer(serverName);
		}

		@Override
		public UserSynchronizeStrategyBase<?> createSynchronizeUsersStrategy(ServerOptionIndex optionIndex,
				String serverName) throws AuthenticationToolException {
			throw unknownServer(serverName);
		}
	}
}

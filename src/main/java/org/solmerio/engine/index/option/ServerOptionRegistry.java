package org.solmerio.engine.index.option;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Registry of the global server options of this Melnevo instance. This is a
 * singleton.
 * <p>
 * Server options can be set via the user interface or predefined via a config
 * file, see {@link #loadServerOptionsFromFileContent}.
 */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The option category that all server options have. This is needed to construct
	 * the respective paths in the option index.
	 */
	public static final String SERVER_OPTION_CATEGORY = "server";

	/**
	 * Reserved key for indicating which options are hidden. Won't be added to the
	 * options map.
	 */
	private static final String HIDDEN_OPTIONS_KEY = "hidden";

	/** Instance used to retrieve the options. */
	private static ServerOptionRegistry instance;

	/**
	 * Options configured via a predefined config file. May be overridden by calling
	 * {@link #loadServerOptionsFromFileContent(String)}.
	 */
	private Map<String, IOption> optionsFromConfig = Collections.emptyMap();

	/** Ids of the options listed as hidden in the config file. */
	private final Set<String> hiddenOptionIds = new HashSet<>();

	/**
	 * The constructor is private so that getInstance is the only way to obtain the registry
	 * outside tests.
	 */
	private ServerOptionRegistry() {
		super(EOptionType.SERVER);
	}

	/** Returns an instance of the server option registry singleton. */
	public static synchronized ServerOptionRegistry getInstance() {
		// Creation is lazy and happens under the class lock, so concurrent callers share one
		// instance.
		if (instance == null) {
			instance = new ServerOptionRegistry();
		}
		return instance;
	}

	/**
	 * Resets the singleton to ensure tests each have their own instance.
	 */
	@VisibleForTesting
	public static void resetSingletonInstanceForTesting() {
		// This replaces the instance unconditionally, discarding loaded config options and hidden
		// ids.
		instance = new ServerOptionRegistry();
	}

	/**
	 * Returns the validated {@link IOption} for the given option id and
	 * multi-option selector.
	 */
	public <T extends IOption> T getServerMultiOption(String optionId, String multiOptionSelector, Class<T> expectedClass,
													  ServerOptionIndex index) throws StorageException {
		return super.getOption(SERVER_OPTION_CATEGORY, optionId, multiOptionSelector, expectedClass, index);
	}

	/** Returns all stored values for a named option with potential values for {@link IOption#getMultiOptionsAlias()}. */
	public static Map<String, IOption> getServerMultiOptionAll(String optionId, ServerOptionIndex index)
			throws StorageException {
		// This is a prefix match on "server:" + optionId, so ids that merely start with optionId
		// are returned too.
		return index.getOptionsStartingWith(SERVER_OPTION_CATEGORY + ":" + optionId).toMap();
	}

	/**
	 * Retrieves all options belonging to the given category, i.e., having the given
	 * optionIdPrefix.
	 */
	public Map<String, IOption> getServerOptions(String optionIdPrefix, ServerOptionIndex index) throws StorageException {
		return super.getOptions(SERVER_OPTION_CATEGORY + ":" + optionIdPrefix, index, false, false);
	}

	/**
	 * Returns the validated option object with the given optionId.
	 */
	public <T extends IOption> T getServerOption(String optionId, Class<T> expectedClass,
												 ServerOptionIndex serverOptionIndex) throws StorageException {
		return super.getOption(SERVER_OPTION_CATEGORY, optionId, null, expectedClass,
				serverOptionIndex);
	}

	/** Returns all server options (from index or config) for this instance. */
	public static Map<String, IOption> getAllServerOptions(IndexLayer indexLayer) throws StorageException {
		// The global server option index is opened on every call.
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		return getInstance().getOptions(SERVER_OPTION_CATEGORY, optionIndex, true, false);
	}

	/**
	 * Sets the values for server options from the given configuration file content.
	 * <p>
	 * The file should contain a map from server option ids to the JSON
	 * representation of the according {@link IOption} object. In addition, the file
	 * may contain a single array with key 'hidden'. All option ids in this array
	 * are treated as hidden.
	 * <p>
	 * Example file contents:
	 *
	 * <pre>
	 * {
	 *   "admin.email": {
	 *     "email-address": "test@example.com"
	 *   },
	 *   "hidden": [
	 *     "admin.email"
	 *   ]
	 * }
	 * </pre>
	 */
	public void loadServerOptionsFromFileContent(String configFileContent) {
		// Empty or null content resets both the config options and the hidden ids.
		if (configFileContent == null || configFileContent.isEmpty()) {
			LOGGER.warn("Attempt to load server options with no config file content");
			this.optionsFromConfig = Collections.emptyMap();
			hiddenOptionIds.clear();
			return;
		}

		JsonNode node;
		try {
			node = JsonUtils.getObjectMapper().readTree(configFileContent);
		} catch (JsonProcessingException e) {
			// On invalid JSON, and for a non-object root below, the previously loaded options and
			// hidden ids are kept unchanged.
			LOGGER.error("Server options config file could not be parsed (invalid JSON): " + e.getMessage());
			return;
		}

		if (!node.isObject()) {
			LOGGER.error("Server options config file did not contain a JSON object as expected!");
			return;
		}

		// This must run before fillOptionsMap, which adds hidden ids as a side effect; otherwise
		// ids from earlier loads would accumulate.
		hiddenOptionIds.clear();
		this.optionsFromConfig = fillOptionsMap(node);
	}

	/**
	 * Verify the currently loaded options from the config file.
	 * <p>
	 * This method tries to perform the validation of all options loaded from the
	 * config file. If the validation causes a runtime error, the result for this
	 * particular option is collected as a failure and a log message is displayed.
	 *
	 * @return true if no validation error or failure occurred or false otherwise.
	 *         Errors are collected and written to the log.
	 */
	public boolean attemptFileConfigOptionsValidationAndLog(@Nullable IStorageInfo storageInfo,
                                                            @Nullable InstanceConfiguration instanceConfiguration) {
		List<String> errors = new ArrayList<>();
		List<String> failures = new ArrayList<>();

		for (Entry<String, IOption> entry : optionsFromConfig.entrySet()) {
			try {
				// A null or empty message means the option is valid.
				String message = entry.getValue().validate(storageInfo, instanceConfiguration);
				if (message != null && !message.isEmpty()) {
					errors.add(entry.getKey() + ": " + message);
				}
			} catch (Throwable e) {
				// Runtime errors during validation are only logged, not propagated.
				failures.add(entry.getKey() + " (" + e.getMessage() + ")");
			}
		}

		if (!errors.isEmpty()) {
			LOGGER.error("""
							Encountered %d validation %s in config file options (%d %s loaded):
							%s""".formatted(errors.size(), StringUtils.pluralize("error", errors.size()), optionsFromConfig.size(),
					StringUtils.pluralize("option", optionsFromConfig.size()), StringUtils.concat(errors, "\n")));
		}

		if (!failures.isEmpty()) {
			LOGGER.info("The validation for some config file options was not performed:\n"
					+ StringUtils.concat(failures, "\n"));
		}

		// Failures also yield false, even though they are logged only at info level.
		return errors.isEmpty() && failures.isEmpty();
	}

	/** Fill options map by parsing node */
	private Map<String, IOption> fillOptionsMap(JsonNode node) {
		Map<String, IOption> result = new HashMap<>();
		Iterator<Entry<String, JsonNode>> fieldIterator = node.fields();
		while (fieldIterator.hasNext()) {
			Entry<String, JsonNode> field = fieldIterator.next();
			String optionName = field.getKey();

			try {
				// "hidden" is reserved, so no option with that id can be configured here. Its
				// value must be a JSON array of strings, or the entry is logged and skipped.
				if (optionName.equals(HIDDEN_OPTIONS_KEY)) {
					hiddenOptionIds.addAll(JsonUtils.getObjectMapper()
							.readerFor(JsonUtils.getJavaListType(String.class)).readValue(field.getValue()));
					continue;
				}

				// The descriptor is looked up by the name part extracted from the key. The map
				// keeps the full key, matching the "optionId/selector" form built in
				// getOptionValueOverride.
				OptionDescriptor descriptor = getOptionDescriptor(
						extractOptionNameAndSelector(optionName).getFirst());
				// Unknown ids are logged and skipped while the remaining entries still load.
				if (descriptor == null) {
					LOGGER.error("No server option descriptor found for option name: " + optionName);
					continue;
				}
				IOption option = JsonUtils.getObjectMapper().readerFor(descriptor.getOptionClass())
						.readValue(field.getValue());
				result.put(optionName, option);
			} catch (IOException e) {
				// A parse failure skips only this entry.
				LOGGER.error("Could not parse option stored for name " + optionName + ": " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Options from the config file as well as hidden options are considered
	 * overridden.
	 */
	@Override
	protected boolean isOverridden(OptionDescriptor optionDescriptor) {
		// Hidden ids count as overridden even when no value is configured for them. Only the plain
		// id is checked, so an "id/selector" entry does not mark "id" as overridden.
		return hiddenOptionIds.contains(optionDescriptor.getId())
				|| optionsFromConfig.containsKey(optionDescriptor.getId());
	}

	@Override
	protected IOption getOptionValueOverride(String optionCategory, String optionId, String multiOptionSelector) {
		String key = optionId;
		if (multiOptionSelector != null) {
			key += "/" + multiOptionSelector;
		}
		IOption value = optionsFromConfig.get(key);
		if (value == null) {
			return null;
		}
		// A copy is returned so that callers who mutate the option cannot alter the loaded config.
		return SerializationUtils.cloneBySerialization(value);
	}

	/** {@inheritDoc} */
	@Override
	protected void appendDirectOptions(String optionPrefix, PairList<String,IOption> optionList) {
		for (Entry<String, IOption> entry : optionsFromConfig.entrySet()) {
			// Config keys lack the category, so it is prepended to compare against the prefix,
			// e.g. "admin.email" becomes "server:admin.email".
			String fullOptionName = SERVER_OPTION_CATEGORY + ":" + entry.getKey();
			if (fullOptionName.startsWith(optionPrefix)) {
				// Copies are added for the same reason as in getOptionValueOverride.
				optionList.add(fullOptionName, SerializationUtils.cloneBySerialization(entry.getValue()));
			}
		}
	}
}

/*
 * Shared read, edit and delete steps that option REST services run against an option registry and
 * an option index. Each entry point first splits the incoming name into a name and a selector.
 * Edits then look up the descriptor, load any stored value and hand both to parseOption.
 * parseOption deserializes, checks schedules, restores passwords from the stored value, integrates
 * it and optionally validates before the value is put back. Reads mask passwords before returning.
 * Parse and validation failures travel as the private checked OptionParsingException, which
 * editOption turns into a 400 response.
 */
package org.solmerio.engine.service.option;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.PasswordOptionUtils;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all rest services managing option registries.
 */
public abstract class OptionServiceBase extends ApiBase {

	/**
	 * Parses the option from the JSON formatted
	 * <code>optionJson</code>, validates it with the serviceInfo unless
	 * <code>saveIfValidationFails</code> is set, and stores it in the registry
	 * identified by the remaining parameters.
	 */
	protected void editOption(OptionRegistryBase registry, byte[] optionJson,
			String optionCategory, String optionName,
			boolean saveIfValidationFails, OptionIndexBase index)
			throws StorageException {
		// The first element keys the descriptor lookup, and both elements are passed to every
		// registry call, so the selector takes part in storage but not in finding the descriptor.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());
		// Unknown names fail here with 404 before any registry read or parsing takes place.
		if (descriptor == null) {
			throw new NotFoundException(
					"No descriptor for option " + optionNameAndSelector.getFirst() + " found!");
		}
		// Stays null when nothing is stored for this category, name and selector, so parseOption
		// then unmasks and integrates against null.
		IOption existingOption = null;
		if (registry.containsOptionValue(optionCategory,
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), index)) {
			existingOption = registry.getOption(optionCategory,
					optionNameAndSelector.getFirst(),
					optionNameAndSelector.getSecond(),
					descriptor.getOptionClass(), index);
		}

		// Only OptionParsingException is mapped to BadRequestException; a StorageException from
		// putOption reaches the caller unchanged.
		try {
			IOption newOption = parseOption(saveIfValidationFails, optionJson,
					descriptor, existingOption);
			// Reached only after parseOption returns, so a value that fails parsing, schedule
			// checks or validation never replaces the stored one.
			registry.putOption(optionCategory, optionNameAndSelector.getFirst(),
					optionNameAndSelector.getSecond(), newOption, index);
		} catch (OptionParsingException e) {
			throw new BadRequestException(
					"Could not parse the given option: " + e.getMessage(), e);
		}
	}

	/**
	 * Return all options stored in a registry, identified by the remaining
	 * parameters.
	 * <p>
	 * Returns a map of option name -> configured option value.
	 */
	protected static Map<String, IOption> getOptions(
			OptionRegistryBase registry, String optionCategory,
			OptionIndexBase index) throws StorageException {
		Map<String, IOption> options = registry.getOptions(optionCategory,
				index);

		// Each value in the returned map is masked before the map leaves the service.
		for (IOption option : options.values()) {
			PasswordOptionUtils.maskPasswords(option);
		}
		return options;
	}

	/**
	 * Tries to parse the JSON contained in <code>optionJson</code> and
	 * validates schedules if applicable.
	 * <p>
	 * It also establishes relations between parsed option and existing option.
	 */
	private IOption parseOption(boolean saveIfValidationFails, byte[] optionJson,
			OptionDescriptor descriptor, IOption existingOption)
			throws OptionParsingException, StorageException {
		IOption option;
		try {
			// The bytes become a string that is deserialized into the concrete class named by the
			// descriptor, so the JSON must match that class and not just IOption.
			option = (IOption) JsonUtils.deserializeFromJson(
					StringUtils.bytesToString(optionJson),
					descriptor.getOptionClass());
		} catch (JsonSerializationException e) {
			throw new OptionParsingException(
					"Could not process option: " + e.getMessage(), e);
		}
		// Runs even when saveIfValidationFails is set; a non-null result is the error message.
		String scheduleParsingError = ScheduleOptionUtils
				.validateScheduleOptions(option);
		if (scheduleParsingError != null) {
			throw new OptionParsingException(scheduleParsingError);
		}

		// Reads hand out masked passwords, so the incoming option is paired with the stored one
		// here, before integration and validation run on it.
		PasswordOptionUtils.unmaskPasswords(option, existingOption);

		option.integrateExistingOption(existingOption);

		// The flag skips only validate(); JSON and schedule errors still reject the request.
		if (!saveIfValidationFails) {
			// A null result means valid; the check receives serviceInfo and the instance
			// configuration derived from its server configuration.
			String validationError = option.validate(serviceInfo,
					serviceInfo.getServerConfiguration()
							.toInstanceConfiguration());
			if (validationError != null) {
				throw new OptionParsingException(
						"Invalid option value: " + validationError);
			}
		}
		return option;
	}

	/**
	 * Retrieves a single option with masked passwords.
	 */
	protected IOption getSingleOption(String optionCategory, String optionName,
			OptionIndexBase index, OptionRegistryBase registry)
			throws StorageException {
		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry
				.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			throw new NotFoundException(
					"Unknown option name: " + optionNameAndSelector.getFirst());
		}
		// Unlike editOption, no containsOptionValue check precedes this read, so what comes back
		// for an unstored value is up to the registry.
		IOption option = registry.getOption(optionCategory,
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), descriptor.getOptionClass(),
				index);

		// Masking happens after the read, on the value that is returned.
		PasswordOptionUtils.maskPasswords(option);
		return option;
	}

	/**
	 * Deletes the given option <code>optionName</code> from the
	 * optionRegistry.
	 */
	protected static void deleteOption(OptionRegistryBase optionRegistry,
			String optionCategory, String optionName, OptionIndexBase index)
			throws StorageException {
		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(optionName);
		// No descriptor lookup happens on this path, so an unknown name gets no 404 here and goes
		// straight to removeOption.
		removeOptionFromRegistry(optionRegistry, optionCategory,
				optionNameAndSelector, index);
	}

	private static void removeOptionFromRegistry(
			OptionRegistryBase optionRegistry, String optionCategory,
			ImmutablePair<String, String> optionNameAndSelector, OptionIndexBase index)
			throws StorageException {
		optionRegistry.removeOption(optionCategory,
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), index);
	}

	/** Exception thrown during JSON parsing of options. */
	private static class OptionParsingException extends Exception {
		/** Serial UID. */
		private static final long serialVersionUID = 1L;

		private OptionParsingException(String message) {
			super(message);
		}

		private OptionParsingException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}

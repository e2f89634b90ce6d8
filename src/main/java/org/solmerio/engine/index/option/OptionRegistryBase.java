package org.solmerio.engine.index.option;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Registry for options for certain categories.
 * <p>
 * An option is identified by its ID. Multi-options have multi selector where the ID is appended with "/[selector]".
 */
public abstract class OptionRegistryBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Separator between category and key, e.g. {@code project:my.id}. */
	public static final String CATEGORY_SEPARATOR = ":";

	/**
	 * Separator between option ID and a multi-option selector. Note: Must match separation in
	 * {@link org.solmerio.engine.index.shared.OptionRef}.
	 */
	public static final String OPTION_SELECTOR_SEPARATOR = "/";

	/** All available option descriptors by ID. */
	private final Map<String, OptionDescriptor> optionDescriptors = new HashMap<>();

	/**
	 * Creates a new registry instance that contains all {@link Option} annotated option implementations matching the
	 * given option type.
	 */
	protected OptionRegistryBase(EOptionType optionType) {
		// Discovery runs inside the base constructor, so all matching annotated options are
		// registered before any subclass constructor body runs.
		discoverOptions(optionType);
	}

	/** Registers a new option with the given arguments. */
	public void registerOptionDescriptor(String optionId, String optionReadableName,
			Class<? extends IOption> optionClass, boolean multiOption, boolean hidden) {
		// The separator splits the ID from the selector in storage keys and in
		// extractOptionNameAndSelector, so an ID containing it could not be told apart from a
		// multi-option key.
		CCSMAssert.isFalse(optionId.contains(OPTION_SELECTOR_SEPARATOR), "Option id may not contain the separator!");
		// Registering the same option class again (e.g. explicitly after it was discovered through
		// its Option annotation) keeps the first registration.
		OptionDescriptor existing = optionDescriptors.get(optionId);
		if (existing != null && existing.getOptionClass() == optionClass) {
			return;
		}
		// Duplicates fail instead of replacing. Call unregisterOptionDescriptor first to
		// re-register an ID with different properties.
		CCSMAssert.isFalse(optionDescriptors.containsKey(optionId), "Registered duplicate option for id " + optionId);
		optionDescriptors.put(optionId,
				new OptionDescriptor(optionId, optionReadableName, optionClass, multiOption, hidden));
	}

	/**
	 * Finds all classes annotated with {@link Option} and registers a descriptor for each one of the given option
	 * type. Classes that are not of type {@link IOption} are logged and skipped.
	 */
	private void discoverOptions(EOptionType optionType) {
		Iterable<Class<?>> optionClasses = ClassIndexUtils.getAnnotated(Option.class);
		for (Class<?> optionClass : optionClasses) {
			Option optionAnnotation = optionClass.getAnnotation(Option.class);

			// A wrongly annotated class is logged and skipped, so one bad class does not stop
			// discovery of the rest.
			if (!IOption.class.isAssignableFrom(optionClass)) {
				LOGGER.error("Expected " + optionClass + " to be an instance of " + IOption.class);
				continue;
			}
			// Each registry keeps only options of its own type, even though every annotated class
			// is scanned.
			if (optionType != optionAnnotation.type()) {
				continue;
			}

			boolean hidden = optionAnnotation.hidden();
			// When a toggle is set, it fully replaces the annotation's hidden flag: an enabled
			// toggle makes the option visible even if hidden() is true.
			if (optionAnnotation.visibilityFeatureToggle() != EFeatureToggle.NONE) {
				hidden = !optionAnnotation.visibilityFeatureToggle().isEnabled();
			}

			registerOptionDescriptor(optionAnnotation.id(), optionAnnotation.name(),
					optionClass.asSubclass(IOption.class), optionAnnotation.multiOption(), hidden);
		}
	}

	/**
	 * Removes the options with the given id from the registry, e.g. to register the option again with different
	 * properties.
	 */
	public void unregisterOptionDescriptor(String optionId) {
		optionDescriptors.remove(optionId);
	}

	/** Returns all {@link OptionDescriptor}s of the registry. */
	public List<OptionDescriptor> getOptionDescriptors() {
		// Overridden options are left out of this list but stay registered, so getOptionDescriptor
		// still returns them.
		return optionDescriptors.values().stream().filter(Predicate.not(this::isOverridden)).toList();
	}

	/**
	 * Subclasses overriding this method can decide if a given option id is supposed to be overridden and should not
	 * change its value anymore. This information is used to not allow that option value to be changed in the backend
	 * and not show that option in the frontend.
	 */
	@SuppressWarnings({ "static-method", "unused" })
	protected boolean isOverridden(OptionDescriptor optionDescriptor) {
		return false;
	}

	/**
	 * Stores the given option value in the given option index. The storage key is generated based on the given option
	 * category and ID.
	 */
	public <T extends IOption> void putOption(String optionCategory, String optionId, String multiOptionSelector,
			T value, OptionIndexBase index) throws StorageException {

		OptionDescriptor option = getOptionDescriptor(optionId);
		CCSMAssert.isTrue(option != null, "No option descriptor found: " + optionId);
		// Overridden options are rejected with a checked exception rather than an assertion, so
		// callers can report the failure.
		if (isOverridden(option)) {
			throw new StorageException(
					"Attempting to store a value that is overridden and can not be changed at runtime: " + optionId);
		}

		// The selector must be present exactly for multi-options. This keeps keys consistent with
		// getOption, which returns null on a mismatch.
		if (option.isMultiple()) {
			CCSMAssert.isTrue(multiOptionSelector != null, "Selector not given for multi option.");
		} else {
			CCSMAssert.isTrue(multiOptionSelector == null, "Selector given for non-multi option.");
		}
		String key = getStorageKey(optionCategory, optionId, multiOptionSelector);
		index.setOption(key, value);
	}

	/**
	 * Returns the store key for the given option information. If multiOptionSelector is not null, i.e. this is a
	 * multi-option, the storage key has this form: {@code category:option-name/selector}. For regular options it is
	 * just: {@code category:option-name}.
	 */
	private static String getStorageKey(String optionCategory, String optionId, String multiOptionSelector) {
		// For example, category "project", ID "foo" and selector "bar" give "project:foo/bar". A
		// null selector gives "project:foo".
		String key = optionCategory + CATEGORY_SEPARATOR + optionId;
		if (multiOptionSelector != null) {
			key += OPTION_SELECTOR_SEPARATOR + multiOptionSelector;
		}
		return key;
	}

	/**
	 * Returns all options whose keys start with a given prefix. Keys don't contain the given prefix.
	 */
	public Map<String, IOption> getOptions(String optionCategory, OptionIndexBase index) throws StorageException {
		return getOptions(optionCategory, index, true, true);
	}

	/**
	 * Returns all options whose keys start with a given prefix. Keys don't contain the given prefix.
	 *
	 * @param optionPrefix                The prefix for the options.
	 * @param addOptionPrefixSeparator    Whether to append the category separator to the prefix.
	 * @param filterNonRegisteredOptions  Filter out options which are directly set in the backing index but
	 *                                    not registered in the descriptor.
	 */
	protected Map<String, IOption> getOptions(String optionPrefix, OptionIndexBase index,
			boolean addOptionPrefixSeparator, boolean filterNonRegisteredOptions) throws StorageException {

		// The appended separator makes "project" match "project:..." keys only and not keys of a
		// category such as "projectX".
		if (addOptionPrefixSeparator) {
			optionPrefix += CATEGORY_SEPARATOR;
		}

		PairList<String, IOption> optionList = index.getOptionsStartingWith(optionPrefix);

		// The subclass hook runs only for unfiltered requests, before prefixes are stripped, so it
		// sees and adds full keys.
		if (!filterNonRegisteredOptions) {
			appendDirectOptions(optionPrefix, optionList);
		}

		Map<String, IOption> options = new HashMap<>();
		for (int i = 0; i < optionList.size(); i++) {
			// Multi-option values keep their selector, e.g. "foo/bar". The default loop below
			// compares bare IDs only, so a multi-option with stored selectors still gets an entry
			// under "foo".
			String key = StringUtils.stripPrefix(optionList.getFirst(i), optionPrefix);
			options.put(key, optionList.getSecond(i));
		}

		// Add default options for those that are not set and registered in the
		// passed category.
		for (Map.Entry<String, OptionDescriptor> entry : optionDescriptors.entrySet()) {
			// Stored values always win. Defaults are added for overridden options only when
			// filtering is off.
			if (!options.containsKey(entry.getKey())
					&& (!filterNonRegisteredOptions || !isOverridden(entry.getValue()))) {
				options.put(entry.getKey(),
						createDefaultValue(optionDescriptors.get(entry.getKey()).getOptionClass()));
			}
		}
		return options;
	}

	/**
	 * Hook called if a non-filtered option set is requested (see
	 * {@link #getOptions(String, OptionIndexBase, boolean, boolean)}) with the options found for the given
	 * optionPrefix. Does nothing by default.
	 */
	@SuppressWarnings("unused")
	protected void appendDirectOptions(String optionPrefix, PairList<String, IOption> optionList) {
		// Nothing to do by default.
	}

	/** Returns default option value for given class. */
	private static <T extends IOption> T createDefaultValue(Class<T> optionClass) {
		try {
			// Option classes need a public no-argument constructor. Any failure here surfaces as
			// an AssertionError.
			return optionClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new AssertionError("Could not create default option: " + e.getMessage());
		}
	}

	/**
	 * Returns the persistence store entry for the given option category and ID, or null if this option does not exist.
	 *
	 * @throws StorageException
	 *             : if saved value can't be deserialized to defined option type
	 */
	public <T extends IOption> T getOption(String optionCategory, String optionId, String multiOptionSelector,
			Class<T> expectedClass, OptionIndexBase index) throws StorageException {
		OptionDescriptor option = getOptionDescriptor(optionId);
		if (option == null) {
			return null;
		}
		// expectedClass may be a supertype of the registered class, but not a subtype.
		CCSMAssert.isTrue(expectedClass.isAssignableFrom(option.getOptionClass()),
				"Invalid class used to access option!");

		// Sanity check: mismatch between id and method signature
		if (option.isMultiple() == (multiOptionSelector == null)) {
			return null;
		}

		// A runtime override takes precedence over the stored value. A null or wrongly typed
		// override falls through to the index.
		IOption optionValue = getOptionValueOverride(optionCategory, optionId, multiOptionSelector);
		if (option.getOptionClass().isInstance(optionValue)) {
			return expectedClass.cast(optionValue);
		}

		optionValue = index.getOption(getStorageKey(optionCategory, optionId, multiOptionSelector));
		// A stored value of an incompatible class is treated like a missing one.
		if (option.getOptionClass().isInstance(optionValue)) {
			return expectedClass.cast(optionValue);
		}

		// A missing or incompatible value yields a fresh default, so null is returned only for
		// unregistered IDs or selector mismatches. The default is built from the registered class.
		return expectedClass.cast(createDefaultValue(option.getOptionClass()));
	}

	/**
	 * Allows to override the value of an option, i.e. by a value stored at runtime. If the returned value is non-null,
	 * it will be used instead of the option's normal value.
	 */
	@SuppressWarnings({ "unused", "static-method" })
	protected IOption getOptionValueOverride(String optionCategory, String optionId, String multiOptionSelector) {
		return null;
	}

	/** Returns whether a value has been set for the given option or not. */
	public static boolean containsOptionValue(String optionCategory, String optionId, String multiOptionSelector,
			OptionIndexBase index) throws StorageException {
		// Checks only the stored entry. Overrides and defaults are ignored, so this can be false
		// while getOption returns a value.
		return index.getOption(getStorageKey(optionCategory, optionId, multiOptionSelector)) != null;
	}

	/**
	 * Returns the descriptor of the given option, or null if no option is registered for the given ID.
	 */
	public OptionDescriptor getOptionDescriptor(String optionId) {
		return optionDescriptors.get(optionId);
	}

	/** Removes the option value from the store for the given project option. */
	public static void removeOption(String optionCategory, String optionId, String multiOptionSelector,
			OptionIndexBase index) throws StorageException {
		index.removeOption(getStorageKey(optionCategory, optionId, multiOptionSelector));
	}

	/**
	 * Splits the given optionLookupKey into the actual option id and the multi-option selector (if set, otherwise null)
	 * and returns a pair of those. The given key must adhere to the scheme described in
	 * {@link org.solmerio.engine.index.shared.OptionRef}.
	 */
	public static Pair<String, String> extractOptionNameAndSelector(String optionId) {
		if (optionId.contains(OPTION_SELECTOR_SEPARATOR)) {
			// The limit of 2 splits only at the first separator: "a/b/c" gives ID "a" and selector
			// "b/c".
			String[] parts = optionId.split(OPTION_SELECTOR_SEPARATOR, 2);
			return new Pair<>(parts[0], parts[1]);
		}
		return new Pair<>(optionId, null);
	}

}

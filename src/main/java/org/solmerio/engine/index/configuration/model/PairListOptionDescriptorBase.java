package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base-class for PairListOptionDescriptors.
 */
public abstract class PairListOptionDescriptorBase<T> extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Pair separator */
	private static final String PART_SEPARATOR = "->";

	/** Constructor */
	protected PairListOptionDescriptorBase(ConfigExposed annotation, Field field, Class<T> genericType) {
		super(annotation, field, genericType.getSimpleName());
	}

	/**
	 * Intended for creating virtual descriptors during evaluation that should
	 * store the values in the automatically generated object only (i.e. not copy
	 * the value to a ConfigExposed annotated member field or the like).
	 */
	protected PairListOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	/** Returns the parsed value */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		// Values are parsed by the subclass through parseSecond. Keys always stay strings.
		return parseFromString(optionValue, this::parseSecond);
	}

	/** Helper method to parse a string as PairList. */
	protected static <T> PairList<String, T> parseFromString(String optionValue,
			FunctionWithException<String, T, ProjectConfigurationException> secondValueParser)
			throws ProjectConfigurationException {
		PairList<String, T> result = new PairList<>();
		// Empty input gives an empty list rather than an error.
		if (StringUtils.isEmpty(optionValue)) {
			return result;
		}

		// Entries may be separated by commas or newlines. String.split drops trailing empty parts,
		// but an empty part in the middle, as in "a->1,,b->2", has no separator and is rejected.
		for (String part : optionValue.split("[,\\n]")) {
			if (!part.contains(PART_SEPARATOR)) {
				throw new ProjectConfigurationException("Malformed pair list! Missing '" + PART_SEPARATOR + "' in "
						+ part + ".");
			}
			// The limit of 2 splits only at the first "->". For example, "a -> b->c" yields key
			// "a" and value "b->c".
			String[] keyValue = part.split(PART_SEPARATOR, 2);
			result.add(keyValue[0].trim(), secondValueParser.apply(keyValue[1].trim()));
		}
		return result;
	}

	/** Returns the value represented as string */
	@Override
	public String retrieveValueAsString() {
		return getValueAsString(retrieveValue());
	}

	/** Returns the default represented as string */
	@Override
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return getValueAsString(defaultValue);
	}

	/** Returns the string representation */
	public static String getValueAsString(Object value) {
		StringBuilder builder = new StringBuilder();
		// Any value that is not a PairList gives an empty string.
		if (value instanceof PairList<?, ?>) {
			PairList<?, ?> pairList = (PairList<?, ?>) value;
			for (int i = 0; i < pairList.size(); i++) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				// Entries are written as "key->value" joined by ", ". For example, (a,1),(b,2)
				// gives "a->1, b->2", which parseFromString reads back after trimming.
				builder.append(pairList.getFirst(i)).append(PART_SEPARATOR).append(pairList.getSecond(i));
			}
		}
		return builder.toString();
	}

	/** Converts a string to the second type in the pair list. */
	protected abstract T parseSecond(String optionValue) throws ProjectConfigurationException;
}

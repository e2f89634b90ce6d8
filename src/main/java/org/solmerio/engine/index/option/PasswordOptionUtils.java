package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Utilities for password options. */
public class PasswordOptionUtils {

	/**
	 * Define constant placeholder string used for masking passwords on the frontend.
	 */
	public static final String PASSWORD_MASK = "#PW_PLACEHOLDER#";

	/** Returns all fields of the given option that are annotated with {@link PasswordOption}. */
	private static List<Field> getPasswordFields(IOption option) {
		List<Field> result = new ArrayList<>();
		// Only fields reported by OptionDescriptor.getOptionFields are considered, so a password
		// field outside that set is never unmasked.
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.isAnnotationPresent(PasswordOption.class)) {
				field.setAccessible(true);
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Replaces the value of all non-empty fields annotated with {@link PasswordOption} in option with
	 * {@link #PASSWORD_MASK}, so that passwords are not handed out.
	 */
	public static void maskPasswords(IOption option) {
		if (option == null) {
			return;
		}
		try {
			for (Field field : getPasswordFields(option)) {
				Object value = field.get(option);
				if (value instanceof String && !((String) value).isEmpty()) {
					field.set(option, PASSWORD_MASK);
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("This is not possible as we checked access before!");
		}
	}

	/**
	 * Replaces all fields annotated with {@link PasswordOption} in option with the value from existingOption if the
	 * password in option was changed to the placeholder password string.
	 */
	public static void unmaskPasswords(IOption option, IOption existingOption) {
		// if there is no old option, there is nothing to unmask
		if (existingOption == null) {
			return;
		}

		// Same class required because each field is read reflectively from both objects.
		CCSMAssert.isTrue(option.getClass() == existingOption.getClass(),
				"New and existing options have different class!");

		try {
			for (Field field : getPasswordFields(option)) {
				Object value = field.get(option);

				// fill in the old password, if the placeholder value was sent
				if (PASSWORD_MASK.equals(value)) {
					field.set(option, field.get(existingOption));
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// Reflective access errors are turned into an assertion failure instead of being
			// propagated.
			CCSMAssert.fail("This is not possible as we checked access before!");
		}
	}

}

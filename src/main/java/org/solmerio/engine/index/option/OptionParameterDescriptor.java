package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes an option parameter for option descriptors. Intended for consumption by the UI, therefore uses
 * annotation members which we want to have in Typescript and the UI.
 */
@ExportToTypeScript
public class OptionParameterDescriptor {

	/** See {@link #getId}. */
	@JsonProperty("id")
	private final String id;

	/** See {@link #getName()}. */
	@JsonProperty("name")
	private final String name;

	/** See {@link #getDescription()}. */
	@JsonProperty("description")
	private final String description;

	/** See {@link #getType()}. */
	@JsonProperty("type")
	private final EOptionParameterType type;

	/** See {@link #getDependentOptions}. */
	@JsonProperty("dependentOptions")
	private final String[] dependentOptions;

	/** See {@link #isHidden()}. */
	@JsonProperty("hidden")
	private final boolean hidden;

	/**
	 * Generates descriptor form parameter field. The field must be of one of the supported types and annotated with
	 * {@link OptionFieldDescription} annotation.
	 */
	/* package */ OptionParameterDescriptor(Field field) {
		// The field name becomes the ID, so renaming an option field changes the ID the UI and
		// configuration see.
		id = field.getName();
		type = getParameterType(field);
		// Checked before the annotation, so a field of an unsupported type fails here even if it
		// is annotated.
		if (type == null) {
			CCSMAssert.fail("Fields in options must be String, int, long (only if ADateOption), double, or boolean: "
					+ field);
		}

		// Required because name, description, dependent options and hidden flag are all read from
		// this annotation.
		CCSMAssert.isTrue(field.isAnnotationPresent(OptionFieldDescription.class),
				"Option fields must be annotated with " + OptionFieldDescription.class.getSimpleName() + ": " + field);

		OptionFieldDescription annotation = field.getAnnotation(OptionFieldDescription.class);

		name = annotation.name();
		description = annotation.description();
		dependentOptions = annotation.dependentOptions();
		hidden = annotation.hidden();
	}

	/** Returns parameter type of the given field. */
	private static EOptionParameterType getParameterType(Field field) {
		Class<?> type = field.getType();
		if (type == boolean.class) {
			return EOptionParameterType.BOOLEAN;
		}
		if (type == int.class) {
			return EOptionParameterType.INTEGER;
		}
		// A long field maps to DATE only with DateOption. A plain long falls through to the
		// CustomTypeOption check and otherwise yields null.
		if ((type == long.class) && field.isAnnotationPresent(DateOption.class)) {
			return EOptionParameterType.DATE;
		}
		if (type == double.class) {
			return EOptionParameterType.DOUBLE;
		}
		if (type == String.class) {
			// The order of these checks decides the type when several markers are present:
			// password wins over schedule, and schedule wins over multiline.
			if (field.isAnnotationPresent(PasswordOption.class)) {
				return EOptionParameterType.PASSWORD;
			}
			if (field.isAnnotationPresent(ScheduleOption.class)) {
				return EOptionParameterType.SCHEDULE;
			}
			if (field.isAnnotationPresent(MultilineOption.class)) {
				return EOptionParameterType.MULTILINE;
			}
			return EOptionParameterType.STRING;
		}
		// Only reached for field types not matched above. A String field with CustomTypeOption
		// still becomes STRING or one of its variants.
		if (field.isAnnotationPresent(CustomTypeOption.class)) {
			return EOptionParameterType.CUSTOM;
		}
		// Null here makes the constructor fail its type assertion.
		return null;
	}

	/**
	 * The ID of the parameter being described (used for configuration purposes).
	 */
	public String getId() {
		return id;
	}

	/**
	 * The human-readable name for the parameter that is shown in frontend.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The description for the parameter that is shown in frontend.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Option ids that influence this parameter
	 */
	public String[] getDependentOptions() {
		return dependentOptions;
	}

	/** The type of the option */
	public EOptionParameterType getType() {
		return type;
	}

	/** Whether this option should not be displayed in the UI */
	public boolean isHidden() {
		return hidden;
	}

}

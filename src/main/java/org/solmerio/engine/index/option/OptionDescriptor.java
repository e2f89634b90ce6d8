package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * A descriptor for an option. This is a simple stateful data-structure that is automatically
 * mapped to JSON. The descriptor can easily be used on both Java- and TypeScript-side.
 */
@ExportToTypeScript
public final class OptionDescriptor {

	/** The ID. */
	@JsonProperty(value = "id")
	private final String id;

	/** The name. */
	@JsonProperty(value = "name")
	private final String name;

	/** A list of parameter descriptions. */
	@JsonProperty(value = "parameterDescriptions")
	private final List<OptionParameterDescriptor> parameterDescriptions = new ArrayList<>();

	/** The IOption sub-class. Server-side only. */
	@JsonIgnore
	private final Class<? extends IOption> optionClass;

	/** True if this is a multiple options. */
	@JsonProperty(value = "multiple")
	private final boolean multiple;

	/** Full category name. */
	@JsonProperty(value = "category")
	private final String category;

	/**
	 * The index of the option category. See {@link #category} for the name of the
	 * category.
	 */
	@JsonProperty(value = "categoryIndex")
	private final int categoryIndex;

	/**
	 * Ordering hint for option listing. The options are listed incrementally in ascending
	 * order.
	 */
	@JsonProperty(value = "orderingHint")
	private final int orderingHint;

	/**
	 * True if this is a {@link Option#hidden()} option. Hidden options currently cannot be
	 * added or edited through the web UI.
	 */
	@JsonProperty(value = "hidden")
	private final boolean hidden;

	/** Constructor. */
	public OptionDescriptor(String id, String name, Class<? extends IOption> optionClass, boolean multiple,
			boolean hidden) {
		this.id = id;
		this.name = name;
		this.optionClass = optionClass;
		this.multiple = multiple;
		this.hidden = hidden;

		// multiple and hidden come from the constructor arguments, not from the annotation; only
		// category and ordering hint are read from it.
		Option optionAnnotation = optionClass.getAnnotation(Option.class);
		if (optionAnnotation != null) {
			this.category = optionAnnotation.category().getName();
			// categoryIndex is the enum ordinal, e.g. AUTH gives 2, so it shifts if
			// EOptionCategory constants are reordered.
			this.categoryIndex = optionAnnotation.category().ordinal();
			this.orderingHint = optionAnnotation.orderingHint();
		} else if (optionClass.getAnnotation(OptionCategory.class) != null) {
			// Options registered by code give their category through OptionCategory instead.
			OptionCategory categoryAnnotation = optionClass.getAnnotation(OptionCategory.class);
			this.category = categoryAnnotation.category().getName();
			this.categoryIndex = categoryAnnotation.category().ordinal();
			this.orderingHint = categoryAnnotation.orderingHint();
		} else {
			// Place the option into the "other" category to not break MelneVo if an
			// option class is not yet annotated.
			this.category = EOptionCategory.OTHER.getName();
			this.categoryIndex = EOptionCategory.OTHER.ordinal();
			// 1000 matches the default of Option#orderingHint, so annotated and unannotated
			// options with default ordering sort together.
			this.orderingHint = 1000;
		}

		// Runs after all final fields are assigned. An invalid option class fails an assertion
		// here, so no descriptor exists for it.
		checkIOptionConstraintsAndFillParameterDescriptions();
	}

	/**
	 * Checks {@link IOption}'s requirements and adds parameters to
	 * {@link #parameterDescriptions}.
	 */
	private void checkIOptionConstraintsAndFillParameterDescriptions() {
		{
			// Rejects classes that do not implement IOption before any reflection on their fields.
			CCSMAssert.isTrue(optionClass != null && IOption.class.isAssignableFrom(optionClass),
					"Must provide implementation of IOption: " + optionClass);

			try {
				// An IOption extender has to have a parameterless public constructor
				optionClass.getConstructor(new Class[] {});
			} catch (NoSuchMethodException e) {
				CCSMAssert.fail("Public parameter-less constructor is missing: " + optionClass);
			} catch (SecurityException e) {
				CCSMAssert.fail("Public parameter-less constructor is not accessible: " + optionClass);
			}
		}
		{
			// One parameter descriptor is added per option field, in the order getOptionFields
			// returns them.
			for (Field field : getOptionFields(optionClass)) {
				parameterDescriptions.add(new OptionParameterDescriptor(field));
			}
		}
	}

	/**
	 * Returns all fields of type option. The fields are the same fields that are used by
	 * the option infrastructure to set field values by name.
	 */
	static List<Field> getOptionFields(Class<? extends IOption> optionClass) {
		// Only non-static, non-transient fields that carry OptionFieldDescription count, including
		// private ones. For FileSystemAccessOption this yields accessibleFilepaths, but not
		// serialVersionUID or the transient cached list.
		List<Field> result = new ArrayList<>();
		for (Field field : ReflectionUtils.getAllFields(optionClass)) {
			// Attention: if you add a non-option field that should not be
			// serialized, you have to mark it transient and/or static
			if (!isIgnoredOptionField(field)) {
				if (field.isAnnotationPresent(OptionFieldDescription.class)) {
					result.add(field);
				}
			}
		}
		return result;
	}

	/**
	 * Determines whether this field is relevant for serialization.
	 */
	private static boolean isIgnoredOptionField(Field field) {
		// Static and transient fields are excluded even if they carry OptionFieldDescription.
		return Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers());
	}

	/** Getter. */
	public String getId() {
		return id;
	}

	/** Getter. */
	public String getName() {
		return name;
	}

	/** Getter. */
	public UnmodifiableList<OptionParameterDescriptor> getParameterDescriptions() {
		// Callers get a read-only list; parameterDescriptions is only filled during construction.
		return CollectionUtils.asUnmodifiable(parameterDescriptions);
	}

	/** Getter. */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/** Getter. */
	public boolean isMultiple() {
		return multiple;
	}
}

package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Base class for the descriptors of configuration options. The value of an option is kept either
 * in the {@link ConfigExposed} annotated field of its configuration, in an
 * {@link IConfigOptionDescriptorBehaviour}, or (for virtual descriptors) in the descriptor itself.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Name of the type of this option. */
	@JsonProperty("typeName")
	private final String typeName;

	/** Whether the value may span multiple lines. */
	@JsonProperty("multilineText")
	private final boolean multilineText;

	/** The field holding the value, if this option was exposed from a field. */
	@JsonIgnore
	private final transient Field field;

	/** The behaviour that stores the value, if given. */
	@JsonIgnore
	private final transient IConfigOptionDescriptorBehaviour behaviour;

	/** Validator of the string values, may be null. */
	@JsonIgnore
	@SuppressWarnings("rawtypes")
	private final Class<? extends ConsumerWithException> validator;

	/** The value, if neither a field nor a behaviour stores it. */
	@JsonIgnore
	private Object value;

	/** The default value of this option. */
	@JsonIgnore
	protected Object defaultValue;

	/** Constructor for options exposed from an annotated field. */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field) {
		this(annotation, field, field.getType().getSimpleName());
	}

	/** Constructor for options exposed from an annotated field with an explicit type name. */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field, String typeName) {
		super(annotation.name(), annotation.description(), annotation.visibility());
		this.typeName = typeName;
		this.multilineText = annotation.multilineText();
		this.field = field;
		this.behaviour = null;
		this.validator = annotation.validator();
	}

	/** Constructor for options whose value is stored by the given behaviour. */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, EConfigVisibility.DEFAULT);
		this.typeName = behaviour.getTypeName();
		this.multilineText = multilineText;
		this.field = null;
		this.behaviour = behaviour;
		this.validator = null;
	}

	/** Constructor for virtual descriptors, which keep the value themselves. */
	protected ConfigOptionDescriptorBase(String name, String description) {
		super(name, description, EConfigVisibility.DEFAULT);
		this.typeName = getClass().getSimpleName();
		this.multilineText = false;
		this.field = null;
		this.behaviour = null;
		this.validator = null;
	}

	/** Returns a comparator that orders options by their visibility (default options first). */
	public static Comparator<ConfigOptionDescriptorBase> getByVisibilityComparator() {
		return Comparator.comparing(ConfigurationItemBase::getVisibility);
	}

	/** Returns {@link #typeName}. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns {@link #multilineText}. */
	public boolean isMultilineText() {
		return multilineText;
	}

	/** The initial value of an exposed field becomes the default value of its option. */
	@Override
	void setConfiguration(ConfigurationBase configuration) {
		super.setConfiguration(configuration);
		if (field != null && defaultValue == null) {
			defaultValue = retrieveValue();
		}
	}

	/** Validates, parses and stores the given value. */
	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		validateValue(optionValue);
		storeValue(parseValue(optionValue));
	}

	/** Sets the value and makes it the default value of this option. */
	public void setValueAndDefaultValue(String optionValue) throws ProjectConfigurationException {
		setValue(optionValue);
		defaultValue = retrieveValue();
	}

	/** Checks the given value with the validator of this option, if any. */
	@SuppressWarnings("unchecked")
	protected void validateValue(String optionValue) throws ProjectConfigurationException {
		if (validator == null || validator.isInterface()) {
			return;
		}
		try {
			validator.getDeclaredConstructor().newInstance().accept(optionValue);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError("Could not create validator " + validator + " for option " + getName(), e);
		} catch (ProjectConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new ProjectConfigurationException("Invalid value for option " + getName() + ": " + e.getMessage(),
					e);
		}
	}

	/** Converts the given string to the value stored for this option. */
	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

	/** Stores the given parsed value. */
	protected void storeValue(Object newValue) {
		if (behaviour != null) {
			behaviour.storeValue(newValue);
		} else if (field != null) {
			try {
				field.setAccessible(true);
				field.set(getConfiguration(), newValue);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				CCSMAssert.fail("Could not set option " + getName() + " on field " + field + ": " + e.getMessage());
			}
		} else {
			value = newValue;
		}
	}

	/** Returns the stored value. */
	public Object retrieveValue() {
		if (behaviour != null) {
			return behaviour.retrieveValue();
		}
		if (field != null) {
			try {
				field.setAccessible(true);
				return field.get(getConfiguration());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new AssertionError("Could not read option " + getName() + " from field " + field, e);
			}
		}
		return value;
	}

	/** Returns the stored value as string, or null if there is none. */
	@JsonProperty(value = "value", access = JsonProperty.Access.READ_ONLY)
	public String retrieveValueAsString() {
		Object currentValue = retrieveValue();
		if (currentValue == null) {
			return null;
		}
		return String.valueOf(currentValue);
	}

	/** Returns {@link #defaultValue}. */
	@JsonIgnore
	public Object getDefaultValue() {
		return defaultValue;
	}

	/** Returns the default value as string, or null if there is none. */
	@JsonProperty(value = "defaultValue", access = JsonProperty.Access.READ_ONLY)
	public String getDefaultValueAsString() {
		Object defaultOptionValue = getDefaultValue();
		if (defaultOptionValue == null) {
			return null;
		}
		return String.valueOf(defaultOptionValue);
	}

	/** Options do not depend on a tool. */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> presentTools) {
		return true;
	}

	/** Options are always shown. */
	@Override
	public boolean isActive() {
		return true;
	}
}

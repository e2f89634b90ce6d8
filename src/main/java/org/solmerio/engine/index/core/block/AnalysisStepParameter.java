package org.solmerio.engine.index.core.block;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.reflect.TypeConversionException;

/** Represents a parameter field for an {@link AnalysisStepBase} instance. */
public class AnalysisStepParameter extends AnalysisStepFieldAccessorBase {

	/** The name of the parameter. */
	private final String name;

	/** Constructor. */
	/* package */ AnalysisStepParameter(Field field, List<Field> fieldStack, StepParameter stepParameter) {
		super(field, fieldStack);
		// The parameter name comes from the annotation only; the Java field's own name plays no
		// part in lookup or duplicate checks.
		this.name = stepParameter.name();
	}

	/** Returns the name of this block parameter. */
	public String getName() {
		return name;
	}

	@Override
	protected String getToStringPrefix() {
		return "Step parameter: " + getName();
	}

	/**
	 * Sets the target field in the given instance of an {@link AnalysisStepBase} to
	 * the given value.
	 */
	public void setValue(AnalysisStepBase instance, Object value) {
		super.set(instance, value);
	}

	/**
	 * Parses the given string value into the target type of the field this accessor
	 * represents.
	 * 
	 * @throws TriggerCompilationException
	 *             if the value could not be interpreted for the target type of the
	 *             field. Note: This is interpreted as an exception while processing
	 *             a trigger statement since it is caused by an unexpected parameter
	 *             value in the trigger.
	 */
	public Object parseValue(String value) throws TriggerCompilationException {
		try {
			// The target type is the field's declared type, so the same string may parse
			// differently for different fields.
			return ReflectionUtils.convertString(value, getField().getType());
		} catch (TypeConversionException e) {
			// A bad value is reported as a trigger error. toString adds the field path so the
			// offending field can be located.
			throw new TriggerCompilationException("Could not convert '" + value + "' to type "
					+ getField().getType() + " in " + toString(), e);
		}
	}

}

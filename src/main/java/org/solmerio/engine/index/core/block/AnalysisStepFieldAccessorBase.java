package org.solmerio.engine.index.core.block;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;

/** Base class of various accessor fields for {@link AnalysisStepBase} instances. */
public abstract class AnalysisStepFieldAccessorBase {

	/** The field managed by this instance. */
	private final Field field;

	/**
	 * The field stack required to access the field from an instance of an
	 * {@link AnalysisStepBase}.
	 */
	private final List<Field> fieldStack;

	/** Constructor. */
	protected AnalysisStepFieldAccessorBase(Field field, List<Field> fieldStack) {
		this.field = field;
		this.fieldStack = fieldStack;
		// Access is granted once here, so later set calls can reach private fields, including each
		// intermediate field on the path.
		field.setAccessible(true);
		for (Field otherField : fieldStack) {
			otherField.setAccessible(true);
		}
	}

	/** Returns the field managed by this instance. */
	protected Field getField() {
		return field;
	}

	/**
	 * Sets the field managed by this instance to the given value. This is done on
	 * the object referenced by traversing the fieldStack starting on instance.
	 */
	protected void set(Object instance, Object value) {
		try {
			// Walks the path from the step instance. For example, a stack [a, b] makes this assign
			// instance.a.b.field. A null intermediate value makes Field.get throw a
			// NullPointerException.
			for (Field otherField : fieldStack) {
				instance = otherField.get(instance);
			}
			field.set(instance, value);
		} catch (IllegalAccessException e) {
			// Access was granted in the constructor, so this is treated as a state that cannot
			// occur.
			throw new AssertionError("Illegal access: " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves the store name of the given index class from its {@link Index}
	 * annotation. Index classes implementing
	 * {@link IProjectIndexWithDynamicName} have no fixed name and are rejected, so
	 * an explicit name must be provided for them instead.
	 */
	protected String resolveStoreNameFromIndexClass(Class<?> indexClass) throws TriggerCompilationException {
		// Checked before the annotation lookup, so a dynamic-name index gets this error even if it
		// carries an Index annotation.
		if (IProjectIndexWithDynamicName.class.isAssignableFrom(indexClass)) {
			throw new TriggerCompilationException(
					"Explicit store name must be provided for index with dynamic name referenced by field " + field);
		}

		Index indexAnnotation = indexClass.getAnnotation(Index.class);
		if (indexAnnotation == null) {
			throw new TriggerCompilationException(Index.class.getSimpleName() + " annotation missing on index "
					+ indexClass.getSimpleName() + " referenced by field " + field);
		}
		return indexAnnotation.name();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getToStringPrefix());
		builder.append(" [");
		for (Field otherField : fieldStack) {
			// For example, this yields "index access: foo [a -> b -> field]".
			builder.append(otherField.getName()).append(" -> ");
		}
		builder.append(field.getName()).append("]");
		return builder.toString();
	}

	/**
	 * The prefix for {@link toString} where the actual description of this field
	 * accessor shall be placed.
	 */
	protected abstract String getToStringPrefix();

}

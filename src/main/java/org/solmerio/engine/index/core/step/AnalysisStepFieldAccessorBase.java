package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for classes that access the field of an analysis step via reflection.
 * 
 */
public abstract class AnalysisStepFieldAccessorBase {

	/** The accessed the field. */
	private final Field field;

	/**
	 * A (potentially empty) list of fields that will be navigated through when
	 * locating the final field, from outer-most to inner-most.
	 */
	private final List<Field> fieldStack;

	/**
	 * Creates a base representation of some analysis step field accessor.
	 * 
	 * @param field
	 *            The analysis step field
	 * @param fieldStack
	 *            A (potentially empty) list of fields that will be navigated
	 *            through when locating the final field, from outer-most to
	 *            inner-most.
	 */
	protected AnalysisStepFieldAccessorBase(
			Field field, List<Field> fieldStack) throws TriggerCompilationException {
		this.field = field;
		this.fieldStack = fieldStack;
		// Made accessible once here, so set can read and write private step fields and private
		// holder fields later.
		field.setAccessible(true);
		for (Field stackField : fieldStack) {
			stackField.setAccessible(true);
		}

		// A static field is rejected only if it carries IndexAccess. Static fields with other
		// annotations pass this check.
		if (Modifier.isStatic(field.getModifiers())) {
			if (Arrays.stream(field.getDeclaredAnnotations())
					.anyMatch(annotation -> annotation.annotationType().equals(IndexAccess.class))) {
				throw new TriggerCompilationException("AnalysisStep field accessors may not be static! " +
						"Field: '" + field.getDeclaringClass().getName() + "#" + field.getName());
			}
		}
	}

	/** Returns the underlying field this accessor deals with. */
	protected Field getField() {
		return field;
	}

	/**
	 * Sets the value of the field using {@link Field} reflection.
	 */
	protected void set(Object instance, Object value) {
		try {
			// Walks from the step down through each holder. For example, the stack [a, b] writes
			// into instance.a.b.field. A null holder is reported with its field name.
			for (Field stackField : fieldStack) {
				Object peek = stackField.get(instance);
				CCSMAssert.isNotNull(peek, () -> "Analysis Step Field '" + stackField.getName() + "' of class '"
						+ stackField.getDeclaringClass() + "' was null. Did you forget to initialize it?");
				instance = peek;
			}

			// Collection fields are merged: an existing collection keeps its instance and type and
			// receives the elements. The value is assigned only if the field is still null.
			if (Collection.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof Collection)) {
					throw new AssertionError(
							"Expecting collection as value for collection field " + toString() + " but received "
									+ value.getClass());
				}
				// an already present collection is extended instead of
				// replaced, so its collection type is kept.

				@SuppressWarnings("unchecked")
				Collection<Object> collection = (Collection<Object>) field.get(instance);

				if (collection != null) {
					@SuppressWarnings("unchecked")
					Collection<Object> castValue = (Collection<Object>) value;

					// we got a supported collection type (and not just a
					// single element); simply add it to our set-valued field
					collection.addAll(castValue);
					return;
				}
				// or, if no collection is present as target, we fall
				// through to the normal case below
			}

			// Pair-list fields follow the same rule: merge into an existing target, or assign if
			// the field is null.
			if (PairList.class.isAssignableFrom(field.getType())) {
				if (!(value instanceof PairList)) {
					throw new AssertionError(
							"Expecting pair list as value for pair list field " + toString() + " but received "
									+ value.getClass());
				}
				@SuppressWarnings("unchecked")
				PairList<Object, Object> target = (PairList<Object, Object>) field.get(instance);
				if (target != null) {
					@SuppressWarnings("unchecked")
					PairList<Object, Object> source = (PairList<Object, Object>) value;
					target.addAll(source);
					return;
				}
				// or, if no pair-list is present as target, we fall through to
				// the normal case below
			}
			// Plain assignment, used for all other field types and for collection or pair-list
			// fields that are still null.
			field.set(instance, value);
		} catch (IllegalAccessException e) {
			// Wrapped as an unchecked error so that set callers need no checked exception.
			throw new AssertionError("Illegal access: " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves the index name from the {@link Index} annotation of the given
	 * index class. If the class is not annotated or extends
	 * {@link IProjectIndexWithDynamicName}, an exception is thrown.
	 */
	protected static String resolveIndexNameFromIndexClass(Class<? extends IStorageIndex> indexClass, Field field)
			throws TriggerCompilationException {
		// Checked before the annotation, so a dynamically named index class fails with this
		// message even if it carries Index.
		if (IProjectIndexWithDynamicName.class.isAssignableFrom(indexClass)) {
			throw new TriggerCompilationException("Explicit store name must be provided for index with dynamic name"
					+ " referenced by field " + field);
		}

		Index indexAnnotation = indexClass.getAnnotation(Index.class);
		if (indexAnnotation == null) {
			throw new TriggerCompilationException(Index.class.getSimpleName() + " annotation missing on index "
					+ indexClass.getSimpleName() + " referenced by field "
					+ field);
		}
		return indexAnnotation.name();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The result looks like "index access: foo [outer -> inner -> field]", with no arrows when
		// the stack is empty.
		StringBuilder builder = new StringBuilder(getToStringPrefix());

		// Builds the field stack like 'field1 -> field2 -> field3]'
		builder.append(" [");
		for (Field stackField : fieldStack) {
			builder.append(stackField.getName()).append(" -> ");
		}
		builder.append(field.getName()).append("]");

		return builder.toString();
	}

	/** Gets the prefix shown on the debug {@link AnalysisStepFieldAccessorBase#toString()}.*/
	protected abstract String getToStringPrefix();
}

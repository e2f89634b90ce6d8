package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/**
 * This class encapsulates the {@link GlobalIndexAccess} annotation.
 */
public class AnalysisStepGlobalIndexAccess extends AnalysisStepIndexAccessBase {

	/** The {@link GlobalIndexAccess} annotation. */
	private final GlobalIndexAccess indexAccess;

	/**
	 * Constructs a new {@link AnalysisStepGlobalIndexAccess}. The index name
	 * is deduced from the field's {@link IGlobalIndex} class.
	 */
	/* package */AnalysisStepGlobalIndexAccess(
			Field field, List<Field> fieldStack, GlobalIndexAccess indexAccess) throws TriggerCompilationException {
		// The name always comes from the field type's Index annotation, and no override is
		// possible. The type is checked first, so a non-global field fails before the name is
		// resolved.
		super(field, fieldStack, resolveIndexNameFromIndexClass(asGlobalIndexType(field.getType()), field));
		this.indexAccess = indexAccess;
	}

	/**
	 * Casts field type as to {@link IGlobalIndex}.
	 *
	 * @throws TriggerCompilationException
	 *             if wrong type is given
	 */
	private static Class<? extends IGlobalIndex> asGlobalIndexType(Class<?> fieldType) throws TriggerCompilationException {
		if (!IGlobalIndex.class.isAssignableFrom(fieldType)) {
			throw new TriggerCompilationException("May use global index access annotation only for global indexes, "
					+ "not for " + fieldType.getSimpleName());
		}

		// This cannot fail, because assignability was just checked.
		return fieldType.asSubclass(IGlobalIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public EIndexAccessMode getAccessMode() {
		return indexAccess.value();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "global index access: " + getIndexName();
	}
}

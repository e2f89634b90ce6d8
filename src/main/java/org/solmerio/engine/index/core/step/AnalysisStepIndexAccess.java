package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IProjectIndexBase;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class encapsulates the {@link IndexAccess} annotation.
 */
public class AnalysisStepIndexAccess extends AnalysisStepIndexAccessBase {

	/** The {@link IndexAccess} annotation. */
	private final IndexAccess indexAccess;

	/**
	 * Constructs a new {@link AnalysisStepIndexAccess}. If required
	 * values are missing on the annotation, it is initialized with values
	 * deducted from the field's {@link IStorageIndex} class.
	 */
	/* package */AnalysisStepIndexAccess(
			Field field, List<Field> fieldStack, IndexAccess indexAccess) throws TriggerCompilationException {
		super(field, fieldStack, resolveIndexName(field, indexAccess));

		this.indexAccess = indexAccess;
		// Checked after name resolution. With an explicit indexName, name resolution skips the
		// type check, so this line is what rejects non-project fields in those modes.
		if (indexAccess.value() != EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY
			&& !IProjectIndexBase.class.isAssignableFrom(field.getType())) {
			throw new TriggerCompilationException("May use index access annotation only for project indexes, "
					+ "not for " + field.getType().getSimpleName());
		}
	}

	/**
	 * Resolves the index name based on the index name override (if provided) and
	 * the field type (in case of non-list attributes)
	 * or generic type (in case of lists with all-revisions access).
	 */
	private static String resolveIndexName(Field field, IndexAccess indexAccess) throws TriggerCompilationException {
		// In this mode the field is a List, so the index type is its first type argument rather
		// than the field type.
		if (indexAccess.value() == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			return resolveIndexNameForAllParentRevisionsMode(field, indexAccess);
		}

		if (StringUtils.isEmpty(indexAccess.indexName())) {
			return resolveIndexNameFromIndexClass(asProjectIndexBase(field, field.getType()), field);
		}

		return indexAccess.indexName();
	}

	/**
	 * Returns an index name when using access mode {@link EIndexAccessMode#ALL_PARENT_REVISIONS_READ_ONLY}.
	 * @see #resolveIndexName(Field, IndexAccess)
	 */
	private static String resolveIndexNameForAllParentRevisionsMode(Field field, IndexAccess indexAccess)
			throws TriggerCompilationException {
		// Only exactly List is allowed; ArrayList and other subtypes are rejected.
		if (!field.getType().equals(List.class)) {
			throw new TriggerCompilationException("Field " + field + " annotated with mode "
					+ EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY + " must be of type List");
		}

		// The element type is validated even when an explicit name is given, so an invalid element
		// type fails before the override is used.
		Class<? extends IProjectIndexBase> indexClass = asProjectIndexBase(field,
				AnalysisStepParameter.getNthGenericTypeArgument(field, 0));
		if (!StringUtils.isEmpty(indexAccess.indexName())) {
			return indexAccess.indexName();
		}
		return resolveIndexNameFromIndexClass(indexClass, field);
	}

	/**
	 * Casts an index type as to {@link IProjectIndexBase}.
	 *
	 * @throws TriggerCompilationException if wrong type is given.
	 */
	private static Class<? extends IProjectIndexBase> asProjectIndexBase(Field field, Class<?> indexClass)
			throws TriggerCompilationException {
		if (!IProjectIndexBase.class.isAssignableFrom(indexClass)) {
			throw new TriggerCompilationException("May use index access annotation only for project indexes, not for "
					+ field.getType().getSimpleName());
		}

		return indexClass.asSubclass(IProjectIndexBase.class);
	}

	/** {@inheritDoc} */
	@Override
	public EIndexAccessMode getAccessMode() {
		return indexAccess.value();
	}

	/** Returns true if delta creation should be skipped for this index. */
	public boolean isSkipDeltaCreation() {
		// Only READ_WRITE accesses create deltas, and even they skip it if the annotation requests
		// that. Every other mode always skips.
		return getAccessMode() != EIndexAccessMode.READ_WRITE || indexAccess.skipDeltaCreation();
	}

	/** {@inheritDoc} */
	@Override
	public Class<? extends IStorageIndex> getIndexClass() {
		// Unpacks X from List<X>. The constructor already validated this field, so a failure here
		// is raised as an AssertionError, not a compilation error.
		if (getAccessMode() == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			try {
				return AnalysisStepParameter.getNthGenericTypeArgument(getField(), 0).asSubclass(IStorageIndex.class);
			} catch (TriggerCompilationException | ClassCastException e) {
				throw new AssertionError("Failed to determine generic parameter for " + getField() + ": "
						+ e.getMessage(), e);
			}
		}

		return super.getIndexClass();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "index access: " + getIndexName();
	}
}

package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a {@link KeyDelta} field of an analysis step which is
 * used to find elements related to the current change set for a certain index.
 */
public class AnalysisStepDeltaSource extends AnalysisStepFieldAccessorBase {

	/** Name of the {@link #indexClass} for debugging and logging purpose. */
	private final String indexName;

	/** The class for which deltas are needed. */
	private final Class<? extends IStorageIndex> indexClass;

	/** Package-constructor. */
	/* package */ AnalysisStepDeltaSource(
			Field field, List<Field> fieldStack, DeltaSource annotation) throws TriggerCompilationException {
		super(field, fieldStack);
		// Only exactly KeyDelta is accepted. Because equals compares the exact class, subclasses
		// of KeyDelta fail as well.
		if (!KeyDelta.class.equals(field.getType())) {
			throw new TriggerCompilationException("Field " + field
					+ " is annotated with " + DeltaSource.class.getSimpleName()
					+ " and thus should be of type "
					+ KeyDelta.class.getSimpleName());
		}

		// An explicit indexName takes precedence. Without one, the name comes from the index
		// class's Index annotation, and index classes with dynamic names are rejected.
		if (StringUtils.isEmpty(annotation.indexName())) {
			indexName = resolveIndexNameFromIndexClass(annotation.value(), field);
		} else {
			indexName = annotation.indexName();
		}

		// The class is always taken from the annotation value, even when indexName overrides the
		// name.
		indexClass = annotation.value();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "delta source: " + getIndexName();
	}

	/** Gets the {@link #indexName}.*/
	public String getIndexName() {
		return indexName;
	}

	/** Gets the index class.*/
	public Class<? extends IStorageIndex> getIndexClass() {
		return indexClass;
	}

	/** Sets the value of the delta using {@link Field} reflexion. */
	public void setDelta(AnalysisStepBase instance, KeyDelta delta) {
		set(instance, delta);
	}

}

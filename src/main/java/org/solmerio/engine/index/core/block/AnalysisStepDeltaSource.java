package org.solmerio.engine.index.core.block;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Accessor field for a {@link KeyDelta} provided by a {@link DeltaSource} trigger in a
 * given index.
 */
public class AnalysisStepDeltaSource extends AnalysisStepFieldAccessorBase {

	/** The name of the index this is the delta source for. */
	private final String indexName;

	/** Constructor. */
	/* package */ AnalysisStepDeltaSource(Field field, List<Field> fieldStack, DeltaSource deltaSource)
			throws TriggerCompilationException{
		super(field, fieldStack);

		// The type must be KeyDelta exactly. Since this compares class identity, subclasses of
		// KeyDelta are rejected too.
		if (KeyDelta.class != field.getType()) {
			throw new TriggerCompilationException("Field " + field + " is annotated with "
					+ DeltaSource.class.getSimpleName() + " and thus should be of type " + KeyDelta.class.getSimpleName());
		}

		// An empty indexName counts as not set, so the name comes from the Index annotation of the
		// referenced index class. That fails for dynamic-name indexes, which need an explicit
		// name.
		if (StringUtils.isEmpty(deltaSource.indexName())) {
			indexName = resolveStoreNameFromIndexClass(deltaSource.value());
		} else {
			indexName = deltaSource.indexName();
		}
	}

	/** Returns the name of the index this is the delta source for. */
	public String getIndexName() {
		return indexName;
	}

	@Override
	protected String getToStringPrefix() {
		return "delta source: " + getIndexName();
	}

	/**
	 * Sets the delta on the field managed by this accessor instance retrieved from
	 * the given instance.
	 */
	public void setDelta(AnalysisStepBase instance, KeyDelta delta) {
		super.set(instance, delta);
	}

}

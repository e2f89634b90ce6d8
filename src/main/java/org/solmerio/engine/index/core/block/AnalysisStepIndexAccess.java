package org.solmerio.engine.index.core.block;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.string.StringUtils;

/** Represents the access to an index from an {@link AnalysisStepBase}. */
public class AnalysisStepIndexAccess extends AnalysisStepFieldAccessorBase {

	/** The {@link IndexAccess} annotation instance this is for */
	private final IndexAccess indexAccess;

	/** The store name of the index this index access provides. */
	private final String indexName;

	/** Constructor. */
	/* package */ AnalysisStepIndexAccess(Field field, List<Field> fieldStack, IndexAccess indexAccess)
			throws TriggerCompilationException {
		super(field, fieldStack);
		this.indexAccess = indexAccess;

		// Without an explicit name, the field's declared type must be an index class carrying an
		// Index annotation.
		if (StringUtils.isEmpty(indexAccess.indexName())) {
			indexName = resolveStoreNameFromIndexClass(field.getType());
		} else {
			indexName = indexAccess.indexName();
		}
	}

	/** Returns the store name of this index. */
	public String getIndexName() {
		return indexName;
	}

	/** Returns the {@link EIndexAccessMode} of this index access. */
	public EIndexAccessMode getAccessMode() {
		return indexAccess.value();
	}

	/**
	 * Returns whether producing deltas is disabled for this index access. This is
	 * always the case in read-only mode and can otherwise be configured via the
	 * skipDeltaCreation property.
	 */
	public boolean isSkipDeltaCreation() {
		// Any mode other than READ_WRITE skips deltas, whatever the skipDeltaCreation flag says.
		return getAccessMode() != EIndexAccessMode.READ_WRITE || indexAccess.skipDeltaCreation();
	}

	/** The index class referenced by this index access. */
	public Class<?> getIndexClass() {
		return getField().getType();
	}

	@Override
	protected String getToStringPrefix() {
		return "index access: " + getIndexName();
	}

	/**
	 * Sets the index field in the given instance of an {@link AnalysisStepBase}.
	 */
	public void setValue(AnalysisStepBase instance, Object value) {
		super.set(instance, value);
	}

}

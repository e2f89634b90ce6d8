package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IStorageIndex;

/**
 * This class represents a {@link IStorageIndex} field of an analysis step that is accessed when a certain index is
 * analyzed. It provides access to the field via reflexion.
 */
public abstract class AnalysisStepIndexAccessBase extends AnalysisStepFieldAccessorBase {

	/** Name of the {@link #getIndexClass()} for debugging and logging purpose. */
	private final String indexName;

	/**
	 * Subclasses resolve indexName in static helpers and pass it in, because no instance code may
	 * run before super(...).
	 */
	protected AnalysisStepIndexAccessBase(Field field, List<Field> fieldStack, String indexName) throws TriggerCompilationException {
		super(field, fieldStack);
		this.indexName = indexName;
	}

	/** The name of the index being accessed. */
	public String getIndexName() {
		return indexName;
	}

	/**
	 * Together with the index name, this forms the key for the duplicate and read/write conflict
	 * checks in AnalysisStepInitializer.
	 */
	public abstract EIndexAccessMode getAccessMode();

	/**
	 * Returns the index class to be injected. Defaults to the field's type, but
	 * in the case of all-previous-revisions indexes this is unpacked from the
	 * corresponding list.
	 */
	public Class<? extends IStorageIndex> getIndexClass() {
		// asSubclass throws ClassCastException if the field type is not an IStorageIndex.
		// Subclasses whose field is a List override this method.
		return getField().getType().asSubclass(IStorageIndex.class);
	}

	/** Sets the value of the index using {@link Field} reflexion. */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);
	}
}

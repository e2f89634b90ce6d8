package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for project indexes that store values and use the serialization based index infrastructure and have a
 * dynamic name.
 */
public abstract class SerializationBasedValueProjectIndexWithDynamicNameBase<T extends Serializable> extends SerializationBasedValueIndex<T> implements IProjectIndexWithDynamicName {

	/**
	 * Null until setName is called; getName returns null before then.
	 */
	private String indexInstanceName;

	/** Constructor. */
	protected SerializationBasedValueProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}

	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;

	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

}

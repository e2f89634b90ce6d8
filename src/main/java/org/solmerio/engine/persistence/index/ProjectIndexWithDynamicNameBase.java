package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Base class for project indexes with a dynamic name that keep their data in a single store. */
public abstract class ProjectIndexWithDynamicNameBase extends IndexBase implements IProjectIndexWithDynamicName {

	/** The name of the index instance; <code>null</code> until set. */
	private String indexInstanceName;

	/** Constructor. */
	protected ProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return indexInstanceName;
	}
}

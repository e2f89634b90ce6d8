package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.persistence.index.schema.SchemaEntry;

/** {@link ICrossProjectLockSupport} that takes no locks, for executions outside the worker cluster. */
public class NonLockingLockSupport implements ICrossProjectLockSupport {

	/** {@inheritDoc} */
	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, Object storeOrIndex) {
		// no locks needed
	}

	/** {@inheritDoc} */
	@Override
	public void lock() {
		// no locks needed
	}

	/** {@inheritDoc} */
	@Override
	public void unlock() {
		// no locks needed
	}
}

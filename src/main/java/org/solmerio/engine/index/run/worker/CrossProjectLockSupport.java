package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;

/**
 * {@link ICrossProjectLockSupport} that takes one lock of the {@link ILockProvider} per cross-project
 * mountable index, named after the project group and the index. Locks are taken in name order, so
 * two triggers cannot deadlock.
 */
/* package */class CrossProjectLockSupport implements ICrossProjectLockSupport {

	/** The project whose group shares the locks. */
	private final InternalProjectId lockGroup;

	/** The lock provider. */
	private final ILockProvider lockProvider;

	/** Names of the needed locks, sorted. */
	private final TreeSet<String> neededLockNames = new TreeSet<>();

	/** Locks taken, in the order taken. */
	private final List<Lock> takenLocks = new ArrayList<>();

	/** Constructor. */
	/* package */CrossProjectLockSupport(InternalProjectId lockGroup, ILockProvider lockProvider) {
		this.lockGroup = lockGroup;
		this.lockProvider = lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public void collectNeededLocks(SchemaEntry schemaEntry, Object storeOrIndex) {
		if (schemaEntry.usesOption(EStorageOption.CROSS_PROJECT_MOUNTABLE)) {
			neededLockNames.add("cross-project:" + lockGroup + ":" + schemaEntry.getIndexClass());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void lock() {
		for (String lockName : neededLockNames) {
			Lock lock = lockProvider.obtainLock(lockName);
			lock.lock();
			takenLocks.add(lock);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void unlock() {
		for (int i = takenLocks.size() - 1; i >= 0; i--) {
			takenLocks.get(i).unlock();
		}
		takenLocks.clear();
	}
}

package org.solmerio.engine.index.run;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the parts of the program that run on the index layer (the worker cluster and the
 * service server). {@link #run(IndexLayer, ILockProvider)} hands them the index layer and lock
 * provider and starts their threads.
 */
public abstract class IndexRunnableBase {

	/** The index layer; set by {@link #run(IndexLayer, ILockProvider)}. */
	protected IndexLayer indexLayer;

	/** The provider of cross-service locks; set by {@link #run(IndexLayer, ILockProvider)}. */
	protected ILockProvider lockProvider;

	/** The global worker index; set by {@link #run(IndexLayer, ILockProvider)}. */
	protected WorkerIndex workerIndex;

	/** Sets the index layer and lock provider and starts the demon threads. */
	public void run(IndexLayer indexLayer, ILockProvider lockProvider) throws StorageException {
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		startDemons();
	}

	/** Starts the threads of this part. */
	protected abstract void startDemons();
}

package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/** Provides locks by name. All callers that use the same name get the same lock. */
public interface ILockProvider {

	/** Returns the lock for the given name. */
	Lock obtainLock(String name);
}

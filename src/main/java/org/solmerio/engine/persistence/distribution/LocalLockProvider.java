package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** {@link ILockProvider} whose locks are valid within this JVM. */
public class LocalLockProvider implements ILockProvider {

	/** The locks by their name. */
	private final ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<>();

	@Override
	public Lock obtainLock(String name) {
		return locks.computeIfAbsent(name, x -> new ReentrantLock());
	}
}

package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbDebugLogger;

/**
 * Synchronizes operations on table-level root blocks. To perform an operation,
 * you have to lock the barrier ({@link #lockOperation()}), perform your
 * operation and then unlock it again. Each lock returns a token which must be
 * used for the unlock.
 *
 * This allows for actions to be run after all currently running locked
 * operations have finished ({@link #addCurrentOperationFinishAction(Runnable)})
 */
public class GlobalRootBlockBarrier {

	/** Global token counter. */
	private static final AtomicInteger TOKEN_COUNTER = new AtomicInteger();

	/** The current token to lock. */
	private GlobalLockToken currentToken = new GlobalLockToken();

	/** Lock of the changes to the meta data store's tree, taken by the block write pipeline before it flushes. */
	private final Object metaDataModificationLock = new Object();

	/** Constructor. */
	public GlobalRootBlockBarrier() {
		/* Nothing to be done here. */
	}

	/** Returns the lock of the changes to the meta data store's tree. */
	public Object getMetaDataModificationLock() {
		return metaDataModificationLock;
	}

	/**
	 * Locks the barrier. Must be unlocked after operation is finished!
	 *
	 * @return the token used for unlocking.
	 */
	public synchronized GlobalLockToken lockOperation() {
		// This is synchronized with addCurrentOperationFinishAction, so a new lock never lands on
		// a token that is being replaced.
		return currentToken.lock();
	}

	/**
	 * Add an action that is run once all currently locked operations have been
	 * performed. Starts a new token, which is linked to the current one (such that
	 * the new token is not released until all operations for the current token
	 * and the {@code unlockAction} have been executed).
	 */
	public synchronized void addCurrentOperationFinishAction(Runnable unlockAction) {
		// Lock current token to prevent action from running
		GlobalLockToken oldToken = lockOperation();

		// From here on, new operations lock the new token. The old token counts only operations
		// already running.
		currentToken = new GlobalLockToken();
		oldToken.unlockAction = unlockAction;
		// The new token is held on behalf of the old one, so it cannot reach zero until the old
		// token's action has run. This keeps the actions in order.
		oldToken.linkedToken = lockOperation();

		// Unlock the current token: either this will run the actions if there is
		// nothing running in this token anymore, or the last operation will execute
		// them
		oldToken.unlock();
	}

	/** A token. */
	public static class GlobalLockToken {

		/** ID of the token (used for debug logging). */
		private final int id = TOKEN_COUNTER.incrementAndGet();

		/** Lock count. */
		private int lockCount = 0;

		/** Action which is run after the barrier is opened again. */
		private Runnable unlockAction;

		/** Newer token. */
		private GlobalLockToken linkedToken;

		/**
		 * Locks the barrier. Must be unlocked after operation is finished!
		 *
		 * @return the token used for unlocking.
		 */
		public synchronized GlobalLockToken lock() {
			TsdbDebugLogger.addContext("Barrier lock", id);
			lockCount++;
			return this;
		}

		/** Unlock. */
		public synchronized void unlock() {
			TsdbDebugLogger.removeContext("Barrier lock", id);
			lockCount--;
			// The last unlock runs the action on the unlocking thread while it holds this token's
			// monitor.
			if (lockCount == 0) {
				performPostUnlockAction();
			}
		}

		/** Performs unlock actions if available. */
		private void performPostUnlockAction() {
			if (unlockAction != null) {
				TsdbDebugLogger.addContext("Barrier action", id);
				unlockAction.run();
				TsdbDebugLogger.removeContext("Barrier action", id);

				// Clearing the action makes it run only once.
				unlockAction = null;
			}
			if (linkedToken != null) {
				// This drops the hold on the newer token, which may in turn run its own action.
				linkedToken.unlock();
				linkedToken = null;
			}
		}
	}
}

package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Exception indicating that your repository has modified index data and cannot
 * be incrementally updated. This requires executing a rollback.
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

	/** ID required for serialization objects of this class. */
	private static final long serialVersionUID = 1L;

	/**
	 * Map of branch names to the last known commit timestamp. A rollback should
	 * delete all data that is associated with commits newer to what is
	 * specified in this set.
	 */
	private final Map<String, Long> rollbackTo;

	/**
	 * The ID to identify the rollback. The same rollback can be executed
	 * multiple times for different branches. Thus, it is important to document
	 * which branches have already been processed.
	 */
	private final UUID rollbackId;

	/**
	 * Create new exception.
	 * 
	 * @param message
	 *            message describing the reasons why the rollback failed
	 * @param rollbackTo
	 *            the map of branches with the last known timestamps to which the
	 *            index should be rolled back before retrying.
	 */
	public RepositoryNeedsRollbackException(String message,
			Map<String, Long> rollbackTo) {
		// Each call draws a new random ID. Two exceptions built from the same map therefore count
		// as distinct rollbacks, unless the ID is passed explicitly.
		this(message, rollbackTo, UUID.randomUUID());
	}

	/**
	 * Create new exception.
	 * 
	 * @param message
	 *            message describing the reasons why the rollback failed
	 * @param cause
	 *            the wrapped {@link Throwable}
	 * @param rollbackTo
	 *            the map of branches with the last known timestamps to which the
	 *            index should be rolled back before retrying.
	 */
	public RepositoryNeedsRollbackException(String message, Throwable cause,
			Map<String, Long> rollbackTo) {
		// Same as above: a fresh random ID, with the cause kept for the stack trace.
		this(message, cause, rollbackTo, UUID.randomUUID());

	}

	/**
	 * Create new exception.
	 * 
	 * @param message
	 *            message describing the reasons why the rollback failed
	 * @param rollbackTo
	 *            the map of branches with the last known timestamps to which the
	 *            index should be rolled back before retrying.
	 * @param rollbackId
	 *            the unique id of the rollback to identify the rollback. The same
	 *            rollback can be executed multiple times for different branches.
	 *            Thus, it is important to document which branches have already
	 *            been processed.
	 */
	public RepositoryNeedsRollbackException(String message,
			Map<String, Long> rollbackTo, UUID rollbackId) {
		super(message);
		// The map reference is stored as given, so later changes by the caller are visible through
		// this exception.
		this.rollbackTo = rollbackTo;
		this.rollbackId = rollbackId;
	}

	/**
	 * Create new exception.
	 * 
	 * @param message
	 *            message describing the reasons why the rollback failed
	 * @param cause
	 *            the wrapped {@link Throwable}
	 * @param rollbackTo
	 *            the map of branches with the last known timestamps to which the
	 *            index should be rolled back before retrying.
	 * @param rollbackId
	 *            the unique id of the rollback to identify the rollback. The same
	 *            rollback can be executed multiple times for different branches.
	 *            Thus, it is important to document which branches have already
	 *            been processed.
	 */
	public RepositoryNeedsRollbackException(String message, Throwable cause,
			Map<String, Long> rollbackTo, UUID rollbackId) {
		super(message, cause);
		this.rollbackTo = rollbackTo;
		this.rollbackId = rollbackId;
	}

	/**
	 * Returns the original timestamp map wrapped as scheduling hints for the
	 * update step that should be rolled back.
	 */
	public List<CommitDescriptor> getRollbackToAsSchedulingHints() {
		// One descriptor per branch, carrying the last timestamp to keep. For example, {"main" ->
		// 100} becomes a single descriptor for branch "main" at 100. The order follows the map's
		// entry iteration.
		return CollectionUtils.map(rollbackTo.entrySet(), entry -> {
			return new CommitDescriptor(entry.getKey(), entry.getValue());
		});
	}

	/** Returns the rollback ID. */
	public UUID getRollbackId() {
		return rollbackId;
	}
}

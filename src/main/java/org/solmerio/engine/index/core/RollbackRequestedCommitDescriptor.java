package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A commit descriptor that indicates that previous commits need to be rolled back.
 */
@IndexValueClass(containedInBackup = true)
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the branch of a rollback-request related commit. */
	private static final String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

	/** The {@link CommitDescriptor} indicating rollback is requested. */
	public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT = new CommitDescriptor(
			ROLLBACK_REQUEST_BRANCH_NAME, 1);

	/** Serialization UID. */
	private static final long serialVersionUID = 1;

	/** The reason for the rollback. */
	private final String rollbackReason;

	/** Flag indicating that the rollback request must never be postponed. */
	private boolean neverPostpone = false;

	/** The unique identifier of the rollback to identify recurring rollbacks over time. */
	private final UUID rollbackId;

	/**
	 * The public constructor. The rollbackId is automatically generated.
	 */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason) {
		this(rollbackCommits, rollbackReason, UUID.randomUUID());
	}

	/**
	 * Alternative constructor allowing the explicit specification of a rollbackId.
	 */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason,
			UUID rollbackId) {
		// Every instance carries the same marker commit, with a fixed branch name and timestamp 1,
		// so instances differ only in their rollback commits, reason and ID.
		super(ROLLBACK_REQUESTED_COMMIT, Collections.emptyList(), rollbackCommits, Collections.emptyList());
		this.rollbackReason = rollbackReason;
		this.rollbackId = rollbackId;
	}

	/**
	 * Gets the reason for the rollback.
	 */
	public String getRollbackReason() {
		return rollbackReason;
	}

	/**
	 * True if the rollback request must never be postponed (for any reason).
	 */
	public boolean mayNotBePostponed() {
		return neverPostpone;
	}

	/**
	 * Marks this rollback request as not postponable.
	 */
	public void setMayNotBePostponed(boolean neverPostpone) {
		this.neverPostpone = neverPostpone;
	}

	/** Returns this commit's rollbackId. */
	public UUID getRollbackId() {
		return rollbackId;
	}

	/**
	 * Creates a rollback requested commit descriptor for the given exceptions.
	 */
	public static RollbackRequestedCommitDescriptor createForExceptions(
			List<RepositoryNeedsRollbackException> exceptions,
			@Nullable BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
		// A set, so a commit named by several exceptions is listed once. The order of the final
		// list is therefore not defined.
		Set<CommitDescriptor> rollbackCommits = new HashSet<>();
		StringBuilder rollbackReason = new StringBuilder();
		// The list must not be empty, or get() throws NoSuchElementException. The ID of whichever
		// exception the stream yields first becomes the ID of the result.
		UUID rollbackId = exceptions.stream().findAny().get().getRollbackId();
		for (RepositoryNeedsRollbackException rollbackException : exceptions) {
			// Differing IDs are only logged. The result still keeps the single ID chosen above.
			if (!rollbackException.getRollbackId().equals(rollbackId)) {
				LOGGER.warn("Clashing rollback IDs: " + rollbackId + ", " + rollbackException.getRollbackId());
			}
			rollbackCommits.addAll(rollbackException.getRollbackToAsSchedulingHints());
			rollbackReason.append(rollbackException.getMessage()).append(" Rollback requested to:\n")
					.append(rollbackException.getRollbackToAsSchedulingHints()).append("\n");
		}

		if (branchRenamingCommitTreeFacade != null) {
			// Collected separately because adding to rollbackCommits while iterating over it would
			// throw ConcurrentModificationException.
			Set<CommitDescriptor> renamedCommitDescriptors = new HashSet<>(rollbackCommits.size());
			for (CommitDescriptor commitDescriptor : rollbackCommits) {
				String renamedBranch = branchRenamingCommitTreeFacade.renameBranch(commitDescriptor.getBranchName());
				renamedCommitDescriptors
						.add(new CommitDescriptor(renamedBranch, commitDescriptor.getTimestamp()));
			}

			// Renamed descriptors are added alongside the originals, so both the old and the
			// renamed branch names are rolled back.
			rollbackCommits.addAll(renamedCommitDescriptors);
		}

		return new RollbackRequestedCommitDescriptor(new ArrayList<>(rollbackCommits), rollbackReason.toString(),
				rollbackId);
	}

	/**
	 * Gets the rollback-ID from the given rollback requested {@link CommitDescriptor}. Returns an empty {@link Optional}
	 * when not passed a {@link RollbackRequestedCommitDescriptor}.
	 */
	public static Optional<UUID> getRollbackId(CommitDescriptor commitDescriptor) {
		if (commitDescriptor instanceof RollbackRequestedCommitDescriptor) {
			// ofNullable because the explicit constructor accepts a null rollbackId.
			return Optional.ofNullable(((RollbackRequestedCommitDescriptor) commitDescriptor).getRollbackId());
		}
		return Optional.empty();
	}

}

package org.solmerio.engine.index.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for handling precommit as a feature
 */
public class PreCommitUtils {
	/**
	 * Every pre-commit branch name starts with this prefix, and isPrecommitBranch relies on
	 * nothing else.
	 */
	public static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	
	private static final String PRECOMMIT_COMMIT_INFIX = "__commit__";
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";
	public static final String PRECOMMIT_BRANCH_ALIAS = "My precommit branch";
	
	/** Identifier used as repository identifier for all precommit commits */
	public static final String PRECOMMIT_REPOSITORY_IDENTIFIER = PRECOMMIT_BRANCH_PREFIX;
	public static final String PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME = "PreCommitUploadChangeRetriever";
	
	/** Check if branch is a pre commit branch */
	public static boolean isPrecommitBranch(String branch) {
		// Plain prefix test. A null branch name throws.
		return branch.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}
	
	/** Check if commit is part of a pre commit job */
	public static boolean isPrecommitCommit(CommitDescriptor commit) {
		return isPrecommitBranch(commit.getBranchName());
	}

	public static boolean isPrecommitJob(JobDescriptor job) {
		return isPrecommitCommit(job.getSchedulingCommit());		
	}
	
	/** Create the legacy pre-commit branch name for the given user based on the __precommit__ prefix only, without any
	 * commit or branch info. */
	public static String createLegacyPreCommitBranchName(String username) {
		return PRECOMMIT_BRANCH_PREFIX + username;
	}
	
	/** Create the Pre Commit 3 branch name based on the given commit ID */
	public static String createPreCommit3BranchNameForCommitId(String username, String commitId) {
		// Example: user "u" and commit "c1" give "__precommit__u__commit__c1".
		return PRECOMMIT_BRANCH_PREFIX + username + PRECOMMIT_COMMIT_INFIX + commitId;
	}

	/** Create the Pre Commit 3 branch name based on the given base branch name */
	public static String createPreCommit3BranchNameForBranchName(String username, String branchName) {
		return PRECOMMIT_BRANCH_PREFIX + username + PRECOMMIT_BRANCH_INFIX + branchName;
	}
	
	/** Returns whether the given trigger is the change retriever for pre-commit requests */
	public static boolean isPrecommitChangeRetriever(String triggerName) {
		return PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME.equals(triggerName);
	}
	
	/**
	 * Obtains the pre-commit user name (of Pre Commit 3 branches; will also work with a legacy branch without
	 * branch or commit info).
	 */
	public static String extractPreCommitUserName(String preCommitBranch) {
		// The branch infix is checked first. In "__precommit__u__branch__f__commit__z", searching
		// for the commit infix first would yield "u__branch__f" instead of "u".
		String result = StringUtils.stripPrefix(preCommitBranch, PRECOMMIT_BRANCH_PREFIX);
		if (result.contains(PRECOMMIT_BRANCH_INFIX)) {
			return result.substring(0, result.indexOf(PRECOMMIT_BRANCH_INFIX));
		}
		if (result.contains(PRECOMMIT_COMMIT_INFIX)) {
            return result.substring(0, result.indexOf(PRECOMMIT_COMMIT_INFIX));
        }
		// A legacy name with neither infix yields everything after the prefix.
		return result;
	}
	
	
	/**
	 * Returns whether the given branch name sticks to the Pre Commit 3 style of pre-commit branch names (i.e. contains
	 * a branch or commit infix).
	 */
	public static boolean isPreCommit3BranchName(String branchName) {
		return branchName.startsWith(PRECOMMIT_BRANCH_PREFIX)
				&& (branchName.contains(PRECOMMIT_BRANCH_INFIX) || branchName.contains(PRECOMMIT_COMMIT_INFIX));
	}


	/**
	 * Deletes the given pre-commit branches by rolling them back to their initial state (i.e. empty). Also schedules
	 * the rollback jobs for all branches that had commits.
	 */
	public static void deletePreCommitBranches(IBranchingLayer branchingLayer,
	        List<String> preCommitBranches,
	        InternalProjectId internalProjectId,
	        PublicProjectId publicProjectId,
	        IndexLayer indexLayer,
	        String deletionReason) throws StorageException {

	    Map<String, Long> timestampByBranch = new HashMap<>();
	    for (String preCommitBranch : preCommitBranches) {
	        // Branches without commits are neither rolled back nor given a rollback job.
	        if (branchingLayer.getCommitInfosForBranch(preCommitBranch).isEmpty()) {
	            continue;
	        }

	        // Timestamp 1 is the rollback target, which the method doc calls the initial, empty
	        // state.
	        timestampByBranch.put(preCommitBranch, 1L);
	    }

	    // The rollback runs before any job is scheduled. It runs even when the map is empty.
	    branchingLayer.performRollback(timestampByBranch);

	    for (String preCommitBranch : timestampByBranch.keySet()) {
	        // With the parent at timestamp 1, the scheduled rollback commit lands at timestamp 2.
	        scheduleRollback(new CommitDescriptor(preCommitBranch, 1L), preCommitBranch, internalProjectId,
	                publicProjectId, indexLayer, deletionReason + " Target branch: " + preCommitBranch);
	    }
	}

	private static void scheduleRollback(CommitDescriptor parentCommit, String preCommitBranch,
	        InternalProjectId internalProjectId, PublicProjectId publicProjectId, IndexLayer indexLayer,
	        String deletionReason) throws StorageException {
	    CommitDescriptor rollbackCommit = new CommitDescriptor(preCommitBranch, parentCommit.getTimestamp() + 1);
	    JobDescriptor rollbackJob = new JobDescriptor(internalProjectId, publicProjectId, ForceRollbackTrigger.class,
	            rollbackCommit, deletionReason, UUID.randomUUID());
	    SchedulerCommunicator.scheduleExternalJob(indexLayer, rollbackJob);
	}
}

package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Stateful filter that accepts a commit when it belongs to a recorded merge or lies on the initial
 * branch or on a branch forked from it. Its state only makes sense if commits arrive in one
 * sequence per instance.
 */
public abstract class MergedRevisionsFilter {

    private final BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade;

    public MergedRevisionsFilter(BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
        this.branchRenamingCommitTreeFacade = branchRenamingCommitTreeFacade;
    }

    /**
     * Fixed by the first accepted commit that is not part of a merge, and never reset afterwards.
     */
    private String initialBranch = null;
    private final Set<MergeInfo> merges = new HashSet<>();
    /**
     * Map: Timestamp of creation of the branch -> branch name
     */
    private final Map<Long, String> transitiveForksToInitial = new HashMap<>();

    /**
     * Calling this twice for the same commit can give different answers, because a merged revision
     * is consumed the first time it is seen.
     */
    public boolean isContainedInMergeOrOnInitialBranch(ParentedCommitDescriptor commit)
            throws RepositoryException {
        ICommitTreeNode commitTreeNode = getCommitTreeNodeForCommitDescriptor(commit);
        if (commitTreeNode == null) {
            // if this is the case, we do not have any update to history anyway, and can
            // abort as there is nothing to potentially sort out.
            return true;
        }

        // Side effect: a matching revision is removed from its merge, so later lookups of the same
        // revision no longer match.
        boolean isPartOfMerge = isPartOfMerge(commitTreeNode, merges);
        boolean isOnInitialBranch = false;
        String branchName = commit.getBranchName();

        if (!isPartOfMerge) {
            if (initialBranch == null) {
                initialBranch = branchName;
                long forkTimestamp = commit.getTimestamp();
                // The initial branch is registered at the first commit's timestamp, so commits
                // older than any other fork point are judged against it.
                transitiveForksToInitial.put(forkTimestamp, initialBranch);
                isOnInitialBranch = true;
            } else {
                isOnInitialBranch = onTransitiveForkOfInitial(commit);
            }
        }

        if (!isOnInitialBranch && !isPartOfMerge) {
            // not interesting. we can immediately reject the commit.
            return false;
        }

        // Otherwise, we need to update our state so we are aware of new merges, and also
        // check whether the state is influenced by this commit.

        UnmodifiableList<CommitDescriptor> parentCommits = commit.getParentCommits();
        // Only the first two parents are read: parent 1 is taken as the merged source and parent 0
        // as the target.
        if (parentCommits.size() >= 2) {
            merges.add(MergeInfo.getMergeInfo(commit, commitTreeNode, this));
        } else if (isOnInitialBranch && parentCommits.size() == 1
                && !parentCommits.get(0).getBranchName().equals(branchName)) {
            // A single-parent commit whose parent sits on another branch marks a fork. The
            // parent's timestamp becomes a fork point owned by the parent's branch.
            String forkSourceBranch = parentCommits.get(0)
                    .getBranchName();
            transitiveForksToInitial.put(parentCommits.get(0)
                    .getTimestamp(), forkSourceBranch);
        }
        return true;
    }

    /**
     * This method checks whether the parameterized commit is on a branch forking (transitively) from the initial branch,
     * wrt the fork point that is closest to its commit time stamp.
     */
    private boolean onTransitiveForkOfInitial(ParentedCommitDescriptor commitDescriptor) {
        if (transitiveForksToInitial.isEmpty()) {
            return false;
        }

        // The copy is sorted ascending and then reversed, so the loop walks fork points from
        // newest to oldest.
        List<Long> forkTimestamps = new ArrayList<>(transitiveForksToInitial.keySet().stream().sorted().toList());
        Collections.reverse(forkTimestamps);

        // Find the timestamp of the fork that is closest to the commit in question, i.e. the smallest fork timestamp
        // not smaller than the commit timestamp
        long timestampOfCurrentFork = -1;
        // Example with fork points 10, 20 and 30. A commit at 25 picks 30. A commit at 35 returns
        // false. A commit at 5 picks 10. A fork point equal to the commit time counts, because
        // only a strictly smaller one stops the loop.
        for(long timestampOfFork : forkTimestamps) {
            if (timestampOfFork < commitDescriptor.getTimestamp()) {
                if (timestampOfCurrentFork == -1) {
                    return false;
                }
                break;
            }
            timestampOfCurrentFork = timestampOfFork;
        }

        // The key always exists here: a non-empty map means the loop assigned it, either before
        // breaking or at the oldest fork point.
        String sourceOfForkBranch = transitiveForksToInitial.get(timestampOfCurrentFork);
        return sourceOfForkBranch.equals(commitDescriptor.getBranchName());
    }

    private boolean isPartOfMerge(ICommitTreeNode commitTreeNode, Set<MergeInfo> potentialMerges) {
        if (potentialMerges.isEmpty()) {
            return false;
        }
        String revision = getRevisionFromCommitTreeRevision(commitTreeNode.getRevision());
        Optional<MergeInfo> merge = potentialMerges.stream().filter(mergeInfo -> mergeInfo.mergedRevisions.contains(revision))
                .findFirst();

        if (merge.isPresent()) {
            sawRevisionOfMerge(revision, merge.get(), potentialMerges);
            return true;
        }
        return false;
    }


    /**
     * Each revision is consumed once. A merge drops out of the set once all of its revisions have
     * been seen.
     */
    private void sawRevisionOfMerge(String revision, MergeInfo merge, Set<MergeInfo> potentialMerges) {
        merge.mergedRevisions.remove(revision);
        if (merge.mergedRevisions.isEmpty()) {
            potentialMerges.remove(merge);
        }
    }

    /**
     * Information about a merge commit, relevant to identify contained logical commits
     */
    private record MergeInfo(
            /**
             * source == merged commit. These revisions will be filtered out.
             */
            String sourceBranchName,
            /**
             * target == branch series to process. We will walk this from the merge commit to its parent.
             */
            String targetBranchName,
            Set<String> mergedRevisions) {
        private static MergeInfo getMergeInfo(CommitDescriptor commitDescriptor,
                ICommitTreeNode commitTreeNode,
                MergedRevisionsFilter mergedRevisionsFilter) throws RepositoryException {
            // Assumes a ParentedCommitDescriptor with at least two parents. The caller only
            // invokes this for commits with two or more parents.
            UnmodifiableList<CommitDescriptor> parents = ((ParentedCommitDescriptor)commitDescriptor).getParentCommits();
            return new MergeInfo(parents.get(1).getBranchName(),
                    parents.get(0).getBranchName(),
                    mergedRevisionsFilter.getMergedRevisionsForMergeCommit(commitTreeNode));
        }
    }

    private ICommitTreeNode getCommitTreeNodeForCommitDescriptor(CommitDescriptor commitDescriptor) {
        return branchRenamingCommitTreeFacade.getNodeByBranchAndAdjustedTimestamp(
                branchRenamingCommitTreeFacade.unrenameBranch(commitDescriptor.getBranchName()),
                commitDescriptor.getTimestamp());
    }

    protected abstract Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode commitTreeNode) throws RepositoryException;

    protected abstract String getRevisionFromCommitTreeRevision(CommitTreeRevision revision);

}

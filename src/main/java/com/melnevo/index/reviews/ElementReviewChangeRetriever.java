package com.melnevo.index.reviews;

import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.OptionalLong;

import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Applies the review statuses staged in the {@link ElementReviewUploadIndex} to the {@link ElementReviewStatusIndex}:
 * each upload newer than the last change of the status index on its branch is written at its own commit, oldest
 * first, and that commit joins the branch's commits so reads at its head see it. It is started by its name when a
 * review status is uploaded (and polls now and then).
 */
public class ElementReviewChangeRetriever extends PeriodicAnalysisStepBase {

	/** The commits of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** The children of the commits. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private CommitChildrenIndex commitChildrenIndex;

	/** The staged review uploads. */
	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer uploadLayer;

	/** The review statuses. */
	@BranchingLayerAccess(ElementReviewStatusIndex.class)
	private IBranchingLayer statusLayer;

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		for (ElementReviewCommit reviewCommit : ElementReviewUploadIndex.loadCommits(uploadLayer)) {
			CommitDescriptor commit = reviewCommit.getCommit();
			ElementReviewStatusIndex headIndex = new ElementReviewStatusIndex(
					statusLayer.openStore(HistoryAccessOption.readHead(commit.getBranchName())));
			OptionalLong lastChange = headIndex.getLastChangeTimestamp();
			if (lastChange.isPresent() && lastChange.getAsLong() >= commit.getTimestamp()) {
				continue;
			}
			ElementReviewStatusIndex index = new ElementReviewStatusIndex(statusLayer.openStore(
					HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())));
			index.setValue(reviewCommit.getUniformPath(), new ElementReviewStatus(reviewCommit.getReviewStatus(),
					reviewCommit.getUser(), commit.getTimestamp()));
			index.setLastChangeTimestamp(commit.getTimestamp());
			IntegrateImportedAnalysisResultsTrigger.addCommitAfterLatestCommitOfBranch(commitDescriptorIndex,
					commitChildrenIndex, commit);
		}
		return null;
	}

}

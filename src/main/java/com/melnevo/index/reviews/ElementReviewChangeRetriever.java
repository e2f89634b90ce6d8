package com.melnevo.index.reviews;

import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.OptionalLong;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Applies the review statuses staged in the {@link ElementReviewUploadIndex} to the {@link ElementReviewStatusIndex}:
 * each upload newer than the last change of the status index on its branch is written at its own commit, oldest
 * first, and that commit joins the branch's commits so reads at its head see it.
 */
public class ElementReviewChangeRetriever extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		IBranchingLayer uploadLayer = indexLayer.openProjectStorageSystem(projectId)
				.openBranchingLayer(ElementReviewUploadIndex.class);
		for (ElementReviewCommit reviewCommit : ElementReviewUploadIndex.loadCommits(uploadLayer)) {
			CommitDescriptor commit = reviewCommit.getCommit();
			ElementReviewStatusIndex headIndex = indexLayer.openProjectIndex(projectId, ElementReviewStatusIndex.class,
					HistoryAccessOption.readHead(commit.getBranchName()));
			OptionalLong lastChange = headIndex.getLastChangeTimestamp();
			if (lastChange.isPresent() && lastChange.getAsLong() >= commit.getTimestamp()) {
				continue;
			}
			ElementReviewStatusIndex index = indexLayer.openProjectIndex(projectId, ElementReviewStatusIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
			index.setValue(reviewCommit.getUniformPath(), new ElementReviewStatus(reviewCommit.getReviewStatus(),
					reviewCommit.getUser(), commit.getTimestamp()));
			index.setLastChangeTimestamp(commit.getTimestamp());
			IntegrateImportedAnalysisResultsTrigger.addCommitAfterLatestCommitOfBranch(indexLayer, projectId, commit);
		}
	}
}

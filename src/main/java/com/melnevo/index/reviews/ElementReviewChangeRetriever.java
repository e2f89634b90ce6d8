package com.melnevo.index.reviews;

import java.util.OptionalLong;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Applies the review statuses staged in the {@link ElementReviewUploadIndex} to the {@link ElementReviewStatusIndex}:
 * each upload newer than the last change of the status index on its branch is written at its own commit, oldest
 * first.
 */
public class ElementReviewChangeRetriever extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		CommitLayeringBranchingLayer uploadLayer = new CommitLayeringBranchingLayer(indexLayer
				.openRawProjectStorageSystem(projectId).openStore(ElementReviewUploadIndex.INDEX_NAME));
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
		}
	}
}

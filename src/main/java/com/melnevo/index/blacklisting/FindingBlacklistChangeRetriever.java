package com.melnevo.index.blacklisting;

import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.OptionalLong;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Applies the blacklisting requests staged in the {@link FindingBlacklistStagingIndex} to the
 * {@link FindingBlacklistIndex}: each staged commit newer than the last change of the blacklist on its branch is
 * written at its own commit, oldest first, and that commit joins the branch's commits so reads at its head see it.
 */
public class FindingBlacklistChangeRetriever extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		IBranchingLayer stagingLayer = indexLayer.openProjectStorageSystem(projectId)
				.openBranchingLayer(FindingBlacklistStagingIndex.class);
		for (FindingBlacklistCommit blacklistCommit : FindingBlacklistStagingIndex.loadCommits(stagingLayer)) {
			CommitDescriptor commit = blacklistCommit.getCommit();
			FindingBlacklistIndex headIndex = indexLayer.openProjectIndex(projectId, FindingBlacklistIndex.class,
					HistoryAccessOption.readHead(commit.getBranchName()));
			OptionalLong lastChange = headIndex.getLastChangeTimestamp();
			if (lastChange.isPresent() && lastChange.getAsLong() >= commit.getTimestamp()) {
				continue;
			}
			indexLayer.openProjectIndex(projectId, FindingBlacklistIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()))
					.applyCommit(blacklistCommit);
			IntegrateImportedAnalysisResultsTrigger.addCommitAfterLatestCommitOfBranch(indexLayer, projectId, commit);
		}
	}
}

package com.melnevo.service.precommit;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class providing common functionality for pre-commit services
 */
public class PreCommitServiceBase extends ApiBase {

	/**
	 * Starting from the given commit, follows the first parents on the same branch as long as the commit is still in
	 * analysis progress. Returns the first commit for which Melnevo can currently guarantee to contain the exact
	 * files.
	 */
	protected ParentedCommitDescriptor pickFirstFinishedCommit(
			ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// A snapshot of the commits currently in analysis, taken once. Commits that finish during
		// the walk are still treated as in progress.
		Set<CommitDescriptor> commitsInProgress = CollectionUtils
				.mapToSet(
						openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress(),
						RevisionAnalysisProgress::getCommit);

		// The walk stops at the first commit not in progress, at a root commit, or where the first
		// parent lies on another branch. In the last two cases the returned commit may still be in
		// progress.
		while (commitsInProgress.contains(commit)
				&& commit.getFirstParentCommit() != null
				// do not traverse over branches, clients expect a linear history
				&& commit.getFirstParentCommit().getBranchName().equals(commit.getBranchName())) {
			commit = commitDescriptorIndex.getCommit(commit.getFirstParentCommit());
		}
		return commit;
	}

	/**
	 * Discards the staging branch for the user related to this pre-commit
	 */
	protected void deletePreCommitBranch(String preCommitBranch) throws StorageException {
		// Branch deletion acts on the "pre-commit-staging" layer, which holds the staging index
		// data.
		IBranchingLayer branchingLayer = openBranchingLayerInProject(
				"pre-commit-staging",
				PreCommitUploadStagingIndex.class);

		PreCommitUtils.deletePreCommitBranches(branchingLayer, List.of(preCommitBranch),
				serviceInfo.getInternalId(),
				serviceInfo.getPrimaryPublicId(), getIndexLayer(), "Scheduled due to pre-commit upload.");
	}

	/**
	 * Stores the given uploaded {@link PreCommitUploadData} impersonating as a {@link PreCommitUploadCommit} in order
	 * to
	 * call the {@link PreCommitUploadChangeRetriever} to process this change
	 */
	protected void storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(PreCommitUploadCommit uploadCommit)
			throws StorageException {
		// Writing at the upload commit's own timestamp gives the stored commit info the timestamp
		// that the result polling later compares with the analysis state.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getCommit().getBranchName(),
						uploadCommit.getTimestamp()));

		// The commit info must be stored before the retriever is triggered, otherwise it could run
		// without data to read.
		stagingIndex.setCommitInfo(uploadCommit);
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getIndexLayer(), serviceInfo.getInternalId(),
				PreCommitUploadChangeRetriever.class.getSimpleName());
	}

	/**
	 * Compares the given {@link PreCommitUploadData} with the given base commit and creates a
	 * {@link PreCommitUploadCommit} describing all changes.
	 *
	 * @param preCommitBranchName      Branch name of the pre-commit staging where the given {@link PreCommitUploadData}
	 *                                 resides in
	 * @param parentCommitForUploader  Parent for the HISTORY of the uploader (the real parent of the commit)
	 * @param parentCommitForMelnevo Parent for the HISTORY of Melnevo (a "fake" parent providing the correct ts
	 *                                 files)
	 */
	protected PreCommitUploadCommit determineChangedFilesAndBuildUploadCommit(
			PreCommitUploadData uploadData, CommitDescriptor parentCommitForUploader,
			String preCommitBranchName, CommitDescriptor parentCommitForMelnevo,
			boolean handleFilePathsCaseInsensitive)
			throws StorageException {
		// first determine intersection between pre-commit data and existing files
		Map<String, BasicTokenElementInfo> existingFiles = determineExistingFiles(
				uploadData, parentCommitForUploader, handleFilePathsCaseInsensitive);
		// Determine deleted files:
		Set<ELanguage> supportedLanguages = getConfiguredLanguages();
		// A mutable set, because the loop below also adds old paths of files found under a
		// different casing.
		Set<String> deletedFiles = determineDeletedFiles(uploadData, existingFiles, supportedLanguages);

		// Determine new and changed files:
		PairList<String, String> newFiles = new PairList<>();
		PairList<String, String> changedFiles = new PairList<>();
		for (Map.Entry<String, String> entry : uploadData.getUniformPathToContentMap().entrySet()) {
			String path = entry.getKey();
			// Normalizing line separators keeps both the stored content and the comparison below
			// independent of the client platform's line endings.
			String content = StringUtils
					.normalizeLineSeparatorsPlatformIndependent(entry.getValue());
			// Files in languages the project's analysis profile does not configure are ignored
			// completely, neither new nor changed.
			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(path))
					.isEmpty()) {
				continue;
			}
			BasicTokenElementInfo existingContent = existingFiles.get(path);
			if (existingContent == null) {
				newFiles.add(path, content);
			} else if (!existingContent.getUniformPath().equals(path)) {
				newFiles.add(path, content);
				// If the uniform path of the old file differs from the new one, consider the old file as deleted.
				deletedFiles.add(existingContent.getUniformPath());
			} else if (!content.equals(existingContent.getText())) {
				// Identical content produces no entry, so unchanged uploaded files do not appear
				// in the commit.
				changedFiles.add(path, content);
			}
		}

		return new PreCommitUploadCommit(preCommitBranchName, parentCommitForMelnevo, newFiles, changedFiles,
				deletedFiles);
	}

	/**
	 * Returns a map from all paths contained in the given pre-commit to the contents of the existing files. The
	 * content of a file in the result map can be null, if it did not exist for the given commit.
	 */
	private Map<String, BasicTokenElementInfo> determineExistingFiles(PreCommitUploadData uploadData,
																	  CommitDescriptor parentCommitForUploader,
																	  boolean handleFilePathsCaseInsensitive)
			throws StorageException {
		// First get all existing files according to the given paths (without respecting case-sensitivity)
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(parentCommitForUploader.getBranchName(), parentCommitForUploader.getTimestamp());
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);

		// The union collapses a path that is both uploaded and deleted into one entry. Copying
		// into a list fixes the order that the zip below depends on.
		List<String> allPaths = new ArrayList<>(CollectionUtils.unionSet(
				uploadData.getDeletedUniformPaths(),
				uploadData.getUniformPathToContentMap().keySet()));

		// Make sure to respect the order of the path list (so we can safely zip it with the values below)
		Map<String, BasicTokenElementInfo> existingFiles = PairList.zip(allPaths, contentIndex.getValues(allPaths))
				.toMap();

		if (handleFilePathsCaseInsensitive) {
			performCaseInsensitivePathLookup(existingFiles, contentIndex, historyAccessOption);
		}
		return existingFiles;
	}

	private void performCaseInsensitivePathLookup(Map<String, BasicTokenElementInfo> existingFiles,
												  BasicTokenElementIndex contentIndex,
												  HistoryAccessOption historyAccessOption) throws StorageException {
		// Tokens can be null, if the given paths do not match at all. In this case try to lookup the correct path
		// for the given suffix. This in necessary to support different case-sensitivities.

		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		for (Map.Entry<String, BasicTokenElementInfo> mapping : existingFiles.entrySet()) {
			if (mapping.getValue() != null) {
				continue;
			}

			List<String> possiblePaths = pathLookupIndex.lookupSuffix(mapping.getKey());

			// Only an unambiguous suffix match is used. Zero or several candidates leave the value
			// null, so the file is treated as new.
			if (possiblePaths.size() == 1) {
				// Only values of existing entries are replaced and no keys are added, so the
				// entries iterate unchanged.
				mapping.setValue(contentIndex.getValue(possiblePaths.get(0)));
			}
		}
	}

	/**
	 * Determines the files, that are indicated as deleted by the pre-commit data and which are currently in the
	 * Melnevo project.
	 */
	private static Set<String> determineDeletedFiles(PreCommitUploadData uploadData,
													 Map<String, BasicTokenElementInfo> existingFiles,
													 Set<ELanguage> supportedLanguages) {
		Set<String> deletedFiles = new HashSet<>();
		// A deletion counts only for a supported language and a file present at the parent commit.
		// Other deleted paths are dropped silently.
		for (String deletedPath : uploadData.getDeletedUniformPaths()) {
			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(deletedPath))
					.isEmpty()) {
				continue;
			}
			if (existingFiles.get(deletedPath) == null) {
				continue;
			}
			deletedFiles.add(existingFiles.get(deletedPath).getUniformPath());
		}
		return deletedFiles;
	}

	private Set<ELanguage> getConfiguredLanguages() throws StorageException {
		return AnalysisProfileUtils.getConfiguredLanguages(openProjectIndex(MetaIndex.class, null));
	}

}

/*
 * Applies the upload staged at the scheduled commit to the file index of that commit's pre-commit
 * branch. The change entries decide which paths are written or removed, while file contents come
 * from the staged upload. A file the index already holds keeps its language, user-set flag and
 * details. A file the index does not hold is stored only if its path maps to a configured
 * language. One primary log entry per commit carries the uploader and the file counts.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.analyses.CodeScopeAware;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangesProcessorBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.element_details.CodeScopeDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Content updater of the pre-commit commits recorded by the {@link PreCommitUploadChangeRetriever}: stores the
 * uploaded files (a changed file keeps the language and details of the parent's file) and removes the deleted ones on
 * the pre-commit branch, and logs the commit as the upload of its user.
 */
public class PreCommitUploadContentUpdater extends RepositoryChangesProcessorBase {

	/** The staged uploads. */
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer stagingLayer;

	/** The files (read as of the parent commit before the first write). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** The log of the project's commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	/** The project's configuration. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** {@inheritDoc} */
	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries, List<RepositoryChangeEntry> allEntries,
			boolean containsFirstPath) throws StorageException {
		// readUpload returns null unless the value staged at this branch and timestamp was made
		// for exactly this commit.
		CommitDescriptor commit = new CommitDescriptor(getSchedulingCommit());
		PreCommitUploadCommit upload = PreCommitUploadChangeRetriever.readUpload(stagingLayer, commit);
		// Without a matching upload, neither the log nor the files are touched.
		if (upload == null) {
			return;
		}
		// Only the call whose entries contain the first path writes the log entry, so a commit
		// processed over several calls is logged once; the counts come from the whole upload, for
		// example 2 new, 1 changed and 0 deleted files.
		if (containsFirstPath) {
			logIndex.setPrimaryLogEntry(new RepositoryLogEntry(commit.toServiceCallFormat(), commit, "Pre-commit",
					upload.getUsername(), upload.getNewFiles().size(), upload.getChangedFiles().size(),
					upload.getDeletedFiles().size(), PreCommitUtils.PRECOMMIT_REPOSITORY_IDENTIFIER,
					ECommitType.CODE_COMMIT));
		}
		// Changed contents are added after new ones, so a path listed in both takes the changed
		// content.
		Map<String, String> contents = new HashMap<>(upload.getNewFiles().toMap());
		contents.putAll(upload.getChangedFiles().toMap());
		Set<ELanguage> languages = AnalysisProfileUtils.getConfiguredLanguages(projectMetaIndex);
		List<BasicTokenElementInfo> elements = new ArrayList<>();
		List<String> deleted = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			String path = entry.getRepositoryPath();
			if (entry.getChangeType() == ERepositoryChangeType.DELETE) {
				deleted.add(path);
			} else if (contents.containsKey(path)) {
				// An existing element means the file is already known, so only its content is
				// replaced and the token list is left empty.
				BasicTokenElementInfo parentElement = basicTokenElementIndex.getTokenElement(path);
				if (parentElement != null) {
					elements.add(new BasicTokenElementInfo(path, parentElement.getLanguage(),
							parentElement.getIsFileLanguageSetByUser(), contents.get(path), List.of(),
							parentElement.getDetails()));
				} else {
					// For example, if a path matches two languages and only one of them is
					// configured, that one is kept; if none is configured, the file is not stored
					// at all.
					Set<ELanguage> pathLanguages = EnumSet.noneOf(ELanguage.class);
					pathLanguages.addAll(ELanguage.getAllLanguagesForPath(path));
					pathLanguages.retainAll(languages);
					if (!pathLanguages.isEmpty()) {
						List<TokenElementDetailBase> details = List
								.of(new CodeScopeDetail(CodeScopeAware.MOCK_CODE_SCOPE, true, true, true));
						// An EnumSet iterates in declaration order, so when several configured
						// languages match, the earliest declared one is used.
						elements.add(new BasicTokenElementInfo(path, pathLanguages.iterator().next(), false,
								contents.get(path), List.of(), details));
					}
				}
			}
		}
		// Files are written in one call before deletions, and an index call is skipped when its
		// list is empty.
		if (!elements.isEmpty()) {
			basicTokenElementIndex.setTokenElements(elements);
		}
		if (!deleted.isEmpty()) {
			basicTokenElementIndex.removeTokenElements(deleted);
		}
	}
}

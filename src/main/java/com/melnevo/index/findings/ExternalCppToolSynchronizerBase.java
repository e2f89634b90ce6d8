package com.melnevo.index.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base of the analysis steps that run an external C/C++ analysis tool (see {@link ExternalCppToolRunnerBase}) on the
 * changed files of its languages, in a temporary directory, and keep its findings in the tool's partition.
 */
public abstract class ExternalCppToolSynchronizerBase extends FindingsSynchronizingAnalyzingStepBase {

	/** The content of all files (to resolve included files). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicContentIndex;

	/** Resolves includes to uniform paths. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	/** Holds the project's system include directories. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@Override
	public void execute() throws StorageException {
		List<TokenElementInfo> files = new ArrayList<>();
		for (TokenElementInfo file : getContentIndexCache().getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			if (file != null && getTool().getSupportedLanguages().contains(file.getLanguage())) {
				files.add(file);
			}
		}
		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (!files.isEmpty()) {
			// the temporary file's name is taken for the directory the tool works in
			CanonicalFile targetDir = getTempFile(getTool().name().toLowerCase(), "");
			try {
				targetDir.delete();
				FileSystemUtils.ensureDirectoryExists(targetDir);
				findings = run(files, targetDir, basicContentIndex, new FileIncludeLookup(pathLookupIndex),
						CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(metaIndex));
			} catch (IOException e) {
				throw new StorageException("Running " + getTool().getReadableName() + " failed: " + e.getMessage(), e);
			} finally {
				targetDir.deleteIfExistsRecursive();
			}
		}
		synchronizeFindings(findings, getTool().name().toLowerCase() + "-findings");
	}

	/** Returns the tool the step runs. */
	protected abstract EAnalysisTool getTool();

	/** Runs the tool on the files in the target directory and returns its findings by uniform path. */
	protected abstract ListMap<String, IndexFinding> run(List<TokenElementInfo> files, CanonicalFile targetDir,
			BasicTokenElementIndex basicContentIndex, FileIncludeLookup fileIncludeLookup,
			List<String> globalCompilerArguments) throws StorageException, IOException;
}

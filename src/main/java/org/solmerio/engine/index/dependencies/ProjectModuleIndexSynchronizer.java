/*
 * Keeps the project module index in line with content changes. For each registered analyzer, it
 * removes entries for deleted files the analyzer accepts. It then reads the token elements of
 * accepted added or changed files from the content index and extracts modules from them. Modules
 * from all analyzers go into one list, which is written to the index once at the end of execute.
 */
package org.solmerio.engine.index.dependencies;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index Synchronizer which creates the {@link ProjectModuleIndex} for the registered {@link IProjectModuleAnalyzer}s.
 */
public class ProjectModuleIndexSynchronizer extends AnalysisStepBase {

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectModuleIndex moduleIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {

		// Shared by every analyzer so that all modules are written in a single call.
		PairList<String, ProjectModule> values = new PairList<>();

		for (IProjectModuleAnalyzer moduleAnalyzer : DependencyAnalysisFactory.getProjectModuleAnalyzers()) {
			synchronizeModules(moduleAnalyzer, values);
		}

		// Empty when only deletions occurred or when no file produced a module; the write is then
		// skipped.
		if (!values.isEmpty()) {
			moduleIndex.setProjectModules(values);
		}

	}

	/**
	 * Synchronizes {@link ProjectModule}s for the given {@link IProjectModuleAnalyzer} and changed files.
	 */
	private void synchronizeModules(IProjectModuleAnalyzer moduleAnalyzer,
			PairList<String, ProjectModule> values) throws StorageException {

		// Deletions are applied right away per analyzer and are not batched with the final write.
		List<String> deletedKeys = moduleAnalyzer.filterKeys(contentDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			moduleIndex.removeProjectModules(deletedKeys);
		}

		List<String> changedKeys = moduleAnalyzer.filterKeys(contentDelta.getAddedOrChangedKeysAsStrings());
		// Returning here avoids a content index read when this analyzer accepts no changed file.
		if (changedKeys.isEmpty()) {
			return;
		}

		for (BasicTokenElementInfo projectModuleFile : contentIndex.getTokenElements(changedKeys)) {

			// An empty result adds nothing for that file.
			Optional<ProjectModule> projectModule = moduleAnalyzer.extractModule(projectModuleFile);
			if (projectModule.isPresent()) {
				values.add(projectModuleFile.getUniformPath(), projectModule.get());
			}

		}

	}
}

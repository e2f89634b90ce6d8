package org.solmerio.engine.index.dependencies;

import java.util.Collection;

/**
 * {@link IFileDependencyFilteringStrategy} which is aware of visibility within modules.
 */
public class ProjectModuleAwareFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterDependencies(String sourceFile,
			Collection<String> filePaths, TypeLookupEnvironmentFactory lookupEnvironmentFactory) {
		// Zero or one candidate is returned as given, with no visibility check.
		if (filePaths.size() < 2) {
			// Fast path for standard cases
			return filePaths;
		}

		// Only files visible from the source file are kept.
		return lookupEnvironmentFactory.reduceToVisibleFiles(sourceFile, filePaths);
	}

}

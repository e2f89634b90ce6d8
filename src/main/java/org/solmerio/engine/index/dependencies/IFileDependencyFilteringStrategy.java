package org.solmerio.engine.index.dependencies;

import java.util.Collection;

/**
 * This defines an interface for different strategies to remove false positive dependencies from the dependency
 * resolution.
 */
public interface IFileDependencyFilteringStrategy {

	/**
	 * Filters a collection of uniform paths of files that represent known dependencies from a source file and returns
	 * those, which are actual dependencies.
	 * 
	 * @param sourceFile
	 *            Source file of the dependency resolution.
	 * @param filePaths
	 *            Unfiltered dependencies.
	 * @return Filtered dependencies.
	 */
	Collection<String> filterDependencies(String sourceFile,
			Collection<String> filePaths,
			TypeLookupEnvironmentFactory typeLookupEnvironmentFactory);
}

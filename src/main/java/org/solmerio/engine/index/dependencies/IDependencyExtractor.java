package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Extracts the dependencies of an element. */
public interface IDependencyExtractor {

	/**
	 * Returns the dependencies of the types of the element; types are looked up
	 * in the given environment, which collects the unresolved ones.
	 */
	List<TypeDependencies> extractDependencies(TokenElementInfo element,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings settings) throws SolmeRioException;
}

package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base of the dependency extractors: keeps the element's path, the indexes, the
 * lookup environment and the settings of the current extraction in fields for
 * the subclasses.
 */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	/** The uniform path of the current element. */
	protected String uniformPath;

	/** The indexes available to the extraction. */
	protected DependencyExtractionIndexes dependencyExtractionIndexes;

	/** The lookup environment for types. */
	protected ITypeLookupEnvironment typeLookupEnvironment;

	/** The settings. */
	protected DependencyExtractionSettings settings;

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo element,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings settings) throws SolmeRioException {
		this.uniformPath = element.getUniformPath();
		this.dependencyExtractionIndexes = dependencyExtractionIndexes;
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.settings = settings;
		try {
			return extractDependencies(element);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Extracts the dependencies of the element; the fields are set. */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo element)
			throws SolmeRioException, StorageException;

	/** Returns the location from the first to the last of the given (non-empty) tokens. */
	protected static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		IToken first = tokens.get(0);
		IToken last = tokens.get(tokens.size() - 1);
		return new TextRegionLocation(uniformPath, first.getOffset(), last.getEndOffset() + 1, first.getLineNumber() + 1,
				last.getLineNumber() + 1 + (int) last.getText().chars().filter(c -> c == '\n').count());
	}
}

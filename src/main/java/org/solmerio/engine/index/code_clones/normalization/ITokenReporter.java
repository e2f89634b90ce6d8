package org.solmerio.engine.index.code_clones.normalization;

/** Receives the normalized content that an {@link ITokenNormalizer} produces for a token. */
@FunctionalInterface
public interface ITokenReporter {

	/** Reports one normalized piece of content for the current token. */
	void report(String normalizedContent);
}

package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Decides whether an analysis configuration belongs into the configuration template for the given
 * languages and tools.
 */
@FunctionalInterface
public interface IConfigurationDecider {

	/** Returns whether the configuration should be included. */
	boolean shouldBeIncluded(Set<ELanguage> languages, Set<EAnalysisTool> tools);
}

package org.solmerio.engine.index.shared;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for accessing cached shallow entities on a {@link TokenElementInfo}. When accessing those, it must be
 * considered whether the preprocessor has any effect on them.
 */
public class TokenElementPreprocessingUtils {

	/**
	 * The logger is used only to record which file failed before the error is rethrown.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * For C-like languages, returns the shallow entities parsed from the unpreprocessed tokens if they are not
	 * incomplete. Otherwise returns the shallow entities without preprocessor tokens.
	 */
	public static List<ShallowEntity> getUnpreprocessedEntitiesIfPossible(TokenElementInfo element) {
		// Languages other than C, C++, Objective-C and Objective-C++ always get the cached
		// entities without preprocessor tokens.
		if (!(element.getLanguage().isCppOrC() || element.getLanguage().isObjectiveCOrObjectiveCpp())) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}

		List<ShallowEntity> unpreprocessedShallowEntities = getUnpreprocessedShallowEntities(element);

		// A single incomplete entity anywhere in the tree is enough to fall back to the
		// preprocessed variant.
		if (ShallowEntityTraversalUtils.findIncompleteEntity(unpreprocessedShallowEntities) != null) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}
		return unpreprocessedShallowEntities;
	}

	/**
	 * This re-parses on every call and caches nothing on the element.
	 */
	private static List<ShallowEntity> getUnpreprocessedShallowEntities(TokenElementInfo element) {
		// Without a preprocessor, the cached entities were already parsed from unpreprocessed
		// tokens, so no re-parse is needed.
		if (!PreprocessorUtils.hasPreprocessor(element.getLanguage())) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return null;
		}
		// Re-parse the shallow entities from the filtered but unpreprocessed tokens.
		try {
			// getTokens() yields the filtered but unpreprocessed tokens for preprocessed
			// languages.
			return ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(element.getTokens());
		} catch (ShallowParserException e) {
			// SUPPRESS CHECKSTYLE Count
			throw new AssertionError("Impossible, as we checked for language " + element.getLanguage()
					+ " before!", e);
		} catch (Error | RuntimeException e) {
			// The uniform path is logged and the same exception is rethrown unchanged, so callers
			// see the original error.
			LOGGER.error("Error while parsing " + element.getUniformPath());
			throw e;
		}
	}
}

package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

/**
 * Base class for {@link ITypeExtractor}s which can make use of shallow parser {@link ShallowEntity}s.
 */
public abstract class ShallowEntityTypeExtractorBase extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		// Tokenizes the content with the uniform path as origin and parses only top-level
		// entities; the deprecation warning of this parser call is suppressed.
		@SuppressWarnings("deprecation")
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(content, language, uniformPath));
		// Subclasses decide which entities become types.
		return extractTypes(entities);
	}

	/** Extracts types from {@link ShallowEntity} nodes. */
	protected abstract List<Type> extractTypes(List<ShallowEntity> entities);

}

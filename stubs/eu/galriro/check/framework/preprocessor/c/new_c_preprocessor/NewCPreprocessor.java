// Stand-in for the check framework's newer C preprocessor (maker's engine, not served): CPreprocessor, includes by name.
package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IMacroProvider;
import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;

/** C preprocessor whose includes are resolved by the included name; it resolves none itself. */
public class NewCPreprocessor extends CPreprocessor {

	/** Constructor; the macros of the provider are the initial definitions. */
	public NewCPreprocessor(IMacroProvider macroProvider, boolean dropSourceCodeFromIncludedFiles,
			boolean disallowRepeatedIncludes) {
		super(new ParsedMacroProvider(macroProvider), dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
	}

	@Override
	protected final IncludedTokens resolveIncludedTokens(String includingUniformPath,
			IncludeDirective includeDirective) {
		return resolveIncludedTokens(includingUniformPath, includeDirective.getIncludedFilePath());
	}

	/** Returns the tokens of the file included under the given name; {@link IncludedTokens#empty()} if unknown. */
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName) {
		return IncludedTokens.empty();
	}
}

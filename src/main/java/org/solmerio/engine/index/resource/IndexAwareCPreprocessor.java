package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** C preprocessor which takes header tokens from the index as include files. */
public class IndexAwareCPreprocessor extends CPreprocessor {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * List of paths where included files can be looked up. Can be empty at
	 * initialization.
	 */
	private final List<String> includePath;

	/**
	 * Builder that allows resolving the names of the include file in the
	 * context of a currently preprocessed file to an uniform path.
	 */
	private final FileIncludeLookup includeLookup;

	/**
	 * Tracking of all paths for which the tokens are not available, to avoid
	 * lookups of them.
	 */
	private final Set<String> nonExistingPaths;

	/**
	 * Shared cache of token lists outside the file system, which are mapped
	 * directly based on uniform paths.
	 */
	private final ConcurrentMap<String, IncludedTokens> cachedTokens;

	/** Index of all token elements. */
	private final BasicTokenElementIndex inputIndex;

	/** Constructor using the given macro definitions. */
	public IndexAwareCPreprocessor(List<MacroDefinition> definedMacros, List<String> includePath,
			FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex,
			boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {
		// Turns the macro definitions into a provider and delegates, so both constructors end up
		// in the same initialization.
		this(new ParsedMacroProvider(definedMacros), includePath, includeLookup, nonExistingPaths, cachedTokens,
				inputIndex, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
	}

	/** Constructor using the given macro provider. */
	public IndexAwareCPreprocessor(ParsedMacroProvider macroProvider, List<String> includePath,
			FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex,
			boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {
		super(macroProvider, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
		this.includePath = includePath;
		this.includeLookup = includeLookup;
		this.nonExistingPaths = nonExistingPaths;
		this.cachedTokens = cachedTokens;
		this.inputIndex = inputIndex;
	}

	/**
	 * Constructor which can be used when no include path is available. This is
	 * typically the case for C/C++ code, where all include paths are already
	 * resolved.
	 */
	public IndexAwareCPreprocessor(FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex,
			boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {
		// No predefined macros and an empty include path, so only the lookup can place an include.
		this(new ParsedMacroProvider(new EmptyMacroProvider()), Collections.emptyList(), includeLookup,
				nonExistingPaths, cachedTokens, inputIndex, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
	}

	/** Resolves the given include directive to a uniform path, if possible. */
	protected Optional<String> resolveInclude(IncludeDirective includeDirective, String includingUniformPath) {
		// The include path is passed through as given and may be empty.
		return includeLookup.resolveIncludeToUniformPath(includeDirective, includingUniformPath, includePath);
	}

	/** Returns the tokens included by the given include directive. */
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, IncludeDirective includeDirective) {
		// This method never throws. An include that cannot be resolved, that is missing from the
		// index, or whose read fails all yield empty tokens, so preprocessing of the including
		// file goes on.
		try {
			Optional<String> includedPath = resolveInclude(includeDirective, includingUniformPath);
			// An unresolvable include is normal, not an error, and is not logged.
			if (includedPath.isEmpty()) {
				return IncludedTokens.empty();
			}

			// Null here means the lookup produced a path that has no token element in the index.
			// That case falls through to the error log below.
			IncludedTokens includedTokens = getUniformPathTokenList(includedPath.get());
			if (includedTokens != null) {
				return includedTokens;
			}

			// should never happen
			LOGGER.error(
					"Could not find BasicTokenElementInfo for already resolved include path {} while processing {}",
					includedPath.get(), includingUniformPath);

		} catch (StorageException e) {
			// The storage failure is logged with its stack trace and then swallowed.
			LOGGER.error("Error while resolving included tokens in file {} for include {}: {}",
					includingUniformPath, includeDirective.getIncludedFilePath(), e.getMessage(), e);
		}
		return IncludedTokens.empty();
	}

	/**
	 * Returns the tokens for the given uniform path and caches the result.
	 * This might be called in a highly concurrent context.
	 * 
	 * @return the token list for the tokens at the given uniform path, or
	 *         <code>null</code> if the tokens are not available in the index
	 */
	private IncludedTokens getUniformPathTokenList(String path) throws StorageException {
		// Known misses are checked first, so a header missing from the index is looked up at most
		// once per shared set. The set and map are passed in and can be shared between instances.
		if (nonExistingPaths.contains(path)) {
			return null;
		}
		// Cached tokens are returned without scanning the text again.
		if (cachedTokens.containsKey(path)) {
			return cachedTokens.get(path);
		}

		// The index is read only when neither shared structure knows the path.
		BasicTokenElementInfo element = inputIndex.getTokenElement(path);
		if (element == null) {
			// Later includes of the same path return null at once, without reading the index.
			nonExistingPaths.add(path);
			return null;
		}
		// The element's own uniform path is used for the tokens.
		List<IToken> tokens = extractPreprocessorTokens(element.getUniformPath(), element.getText());

		/* assume that tokens originate from files without PP directive, if they do not contain any hidden
		 * token elements (i.e. PP directives were elided). */
		IncludedTokens includedTokens = new IncludedTokens(element.getUniformPath(), tokens,
				element.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty());

		// If two threads miss the cache at the same time, both scan the file and the later put
		// wins.
		cachedTokens.put(path, includedTokens);
		return includedTokens;
	}

	/** Filters out all non-preprocessor relevant tokens from the token list */
	private static List<IToken> extractPreprocessorTokens(String uniformPath, String code) {
		// The text is always scanned as C++, whatever the file's extension.
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.CPP, uniformPath);
		// Only comments are dropped; every other token class is kept.
		return CollectionUtils.filter(tokens, token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT);
	}
}

package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.OverlayMacroProvider;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Preprocessor implementation that uses preprocessor tokens from the underlying
 * index when resolving includes.
 */
public class NewIndexAwareCPreprocessor extends NewCPreprocessor {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The solmerio include path to resolve includes, may be empty */
	private final List<String> includePath;

	/** The token element info to preprocess */
	private final BasicTokenElementInfo tokenElementInfo;

	/** Lookup to find includes heuristically if no include path is set */
	private final FileIncludeLookup includeLookup;

	/** Cached paths where the include cannot be resolved */
	private final Set<String> nonExistingPaths;

	/**
	 * Cache for found include paths and their preprocessor tokens since some
	 * files may be included many times. Member of the processor and not a local
	 * variable scoped per file since the lookup issues uniform paths. The same
	 * include may point to different resolved files due to different include
	 * paths.
	 */
	private final Map<String, List<IToken>> cachedTokens;

	/** The index used to look up included files. */
	private final BasicTokenElementIndex inputIndex;

	/** Creates a new processor configured with previously declared values */
	public NewIndexAwareCPreprocessor(BasicTokenElementInfo tokenElementInfo,
			FileIncludeLookup includeLookup, List<TokenElementDetailBase> overrideDetails,
			Set<String> nonExistingPaths, Map<String, List<IToken>> cachedTokens,
			BasicTokenElementIndex inputIndex, boolean dropSourceCodeFromIncludedFiles,
			boolean disallowRepeatedIncludes) {
		// The macro provider must exist before super runs, which is why buildMacroProvider is
		// static.
		super(buildMacroProvider(tokenElementInfo, overrideDetails), dropSourceCodeFromIncludedFiles,
				disallowRepeatedIncludes);
		// Include paths always come from the element's own details, never from overrideDetails.
		// Without such a detail the list is empty, and the heuristic lookup is used instead.
		this.includePath = buildIncludePath(tokenElementInfo);
		this.tokenElementInfo = tokenElementInfo;
		this.includeLookup = includeLookup;
		// Both sets are shared with the caller and filled by this processor, so results carry over
		// to other files preprocessed with the same instances.
		this.nonExistingPaths = nonExistingPaths;
		this.cachedTokens = cachedTokens;
		this.inputIndex = inputIndex;
	}

	/**
	 * Build the initial macro provider with definitions declared through
	 * simulation assumptions given as {@link DefinitionsDetail}s.
	 * 
	 * Read definitions from local details if overrideDetails is null, or from
	 * overrideDetails otherwise.
	 */
	/* package */ static OverlayMacroProvider buildMacroProvider(BasicTokenElementInfo tokenElementInfo,
			List<TokenElementDetailBase> overrideDetails) {
		// The overlay starts empty, so only macros from a DefinitionsDetail are predefined.
		OverlayMacroProvider macroProvider = new OverlayMacroProvider(new EmptyMacroProvider());

		// A non-null overrideDetails replaces the local details completely, even when it holds no
		// DefinitionsDetail; then no macros are predefined.
		if (overrideDetails != null) {
			Optional<DefinitionsDetail> macroDefinitions = BasicTokenElementInfo
					.getFirstDetailOfType(DefinitionsDetail.class, overrideDetails);
			macroDefinitions.ifPresent(m -> insertDefinitionsDetail(m, macroProvider));
		} else {
			Optional<DefinitionsDetail> macroDefinitions = tokenElementInfo
					.getFirstDetailOfType(DefinitionsDetail.class);
			macroDefinitions.ifPresent(m -> insertDefinitionsDetail(m, macroProvider));
		}

		return macroProvider;
	}

	/** Build the include path detail if found in the token element info. */
	private static List<String> buildIncludePath(BasicTokenElementInfo tokenElementInfo) {
		List<String> includePath = new ArrayList<>();
		Optional<IncludePathDetail> includeDetail = tokenElementInfo
				.getFirstDetailOfType(IncludePathDetail.class);

		if (includeDetail.isPresent()) {
			includePath.addAll(includeDetail.get().getIncludeSearchPaths());
		}

		return includePath;
	}

	/** Inserts a macro provider detail into an overlay macro provider. */
	private static void insertDefinitionsDetail(DefinitionsDetail defines, OverlayMacroProvider macroProvider) {
		if (defines == null) {
			return;
		}

		for (Map.Entry<String, String> definition : defines.getDefinitions().entrySet()) {
			macroProvider.define(definition.getKey(), definition.getValue());
		}
	}

	/**
	 * Returns an {@link IncludedTokens} object for names that resolve to
	 * existing uniform paths in the {@link #inputIndex}, or empty if none can be
	 * found.
	 */
	@Override
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName) {
		// The path relative to the including file comes first, so it takes priority over include
		// path entries and the heuristic.
		List<String> lookupPaths = calculateLookupPaths(includingUniformPath, includedName);
		List<IncludedTokens> uniformPathAndTokenLists;
		try {
			uniformPathAndTokenLists = getUniformPathTokenLists(lookupPaths);
		} catch (StorageException e) {
			// A storage failure counts as an unresolved include but is not recorded in
			// nonExistingPaths, so a later lookup queries the index again.
			LOGGER.error("Failed to query content index: " + e.getMessage(), e);
			return IncludedTokens.empty();
		}

		// Lookup paths are tried in order, and the first one that exists wins.
		for (IncludedTokens uniformPathAndTokenList : uniformPathAndTokenLists) {
			if (uniformPathAndTokenList != null) {
				return uniformPathAndTokenList;
			}
		}

		return IncludedTokens.empty();
	}

	/**
	 * Returns a list of the same size as paths where each entry is either:
	 * <ul>
	 * <li>The resolved token element from the {@link #inputIndex} and it's uniform path
	 * or</li>
	 * <li>null if the path is known to not exist.</li>
	 * </ul>
	 */
	private List<IncludedTokens> getUniformPathTokenLists(List<String> paths) throws StorageException {
		List<Integer> missingIndexes = new ArrayList<>();
		List<String> missingPaths = new ArrayList<>();
		List<IncludedTokens> result = fillNonExistingAndCachedTokens(paths, missingIndexes, missingPaths);
		if (!missingIndexes.isEmpty()) {
			insertMissingTokens(result, missingIndexes, missingPaths);
		}
		return result;
	}

	/**
	 * Fills entries where we already know about existence and cached token lists.
	 * Collects the missing paths that need to be queried into missingPaths and
	 * missingIndexes, which is a parallel list for {@link #insertMissingTokens}.
	 */
	private List<IncludedTokens> fillNonExistingAndCachedTokens(List<String> paths, List<Integer> missingIndexes,
			List<String> missingPaths) {
		List<IncludedTokens> result = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			if (nonExistingPaths.contains(path)) {
				result.add(null);
			} else if (cachedTokens.containsKey(path)) {
				// Cache keys are lookup paths, so a cache hit reports the lookup path as uniform
				// path, while a fresh index hit reports the element's own uniform path.
				result.add(new IncludedTokens(path, cachedTokens.get(path)));
			} else {
				// Placeholder keeps result the same size as paths until insertMissingTokens fills
				// this index.
				result.add(null);
				missingIndexes.add(i);
				missingPaths.add(path);
			}
		}
		return result;
	}

	/** Insert the {@link BasicTokenElementInfo} for the missing paths. */
	private void insertMissingTokens(List<IncludedTokens> result, List<Integer> missingIndexes,
			List<String> missingPaths) throws StorageException {
		// One batched index query for all uncached paths; the loop relies on elements being
		// parallel to missingPaths, with null for absent ones.
		List<BasicTokenElementInfo> elements = inputIndex.getValues(missingPaths);
		for (int i = 0; i < missingIndexes.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			if (element == null) {
				// Remembering the absence lets later lookups skip the index for this path.
				result.set(missingIndexes.get(i), null);
				nonExistingPaths.add(missingPaths.get(i));
			} else {
				List<IToken> tokens = extractPreprocessorTokens(element.getUniformPath(), element.getText());
				result.set(missingIndexes.get(i), new IncludedTokens(element.getUniformPath(), tokens));
				// All uncached candidates are cached, including those after the one that wins.
				cachedTokens.put(missingPaths.get(i), tokens);
			}
		}
	}

	/** Extract preprocessor tokens from input code. */
	private static List<IToken> extractPreprocessorTokens(String uniformPath, String code) {
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.CPP, uniformPath);
		// Comments are dropped so that the preprocessor never sees comment tokens from included
		// files.
		tokens = CollectionUtils.filter(tokens,
				token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT);
		return tokens;
	}

	/**
	 * Calculate the lookup paths to try to resolve includedName as include to
	 * including uniform path.
	 * 
	 * @param includingUniformPath
	 *            uniform path where the include is written
	 * @param includedName
	 *            name of the include as written in the include directive
	 * @return Lookup paths for the given include, possibly non-existent.
	 */
	private List<String> calculateLookupPaths(String includingUniformPath, String includedName) {
		List<String> lookupPaths = new ArrayList<>();
		lookupPaths.add(UniformPathUtils.resolveRelativePath(includingUniformPath, includedName));

		if (includePath.isEmpty()) {
			// For nested includes the heuristic still starts from the uniform path of the element
			// being preprocessed, not from includingUniformPath.
			String resolvedName = includeLookup
					.resolveIncludeToUniformPathWithHeuristic(includedName, tokenElementInfo.getUniformPath()).orElse(null);
			if (resolvedName != null) {
				lookupPaths.add(resolvedName);
			}
		} else {
			for (String includeEntry : includePath) {
				// For example, entry "inc" and name "a.h" give "inc/a.h", normalized so that it
				// matches the index keys.
				String path = includeEntry + UniformPathUtils.SEPARATOR + includedName;
				lookupPaths.add(UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path)));
			}
		}

		return lookupPaths;
	}

}

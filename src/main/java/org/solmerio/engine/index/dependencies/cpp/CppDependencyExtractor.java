package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link CppDependencyExtractor} uses heuristics for locating and resolving
 * include directives. Dependencies are extracted from the include directives
 * replaced during preprocessing and from method declarations. Optionally, the
 * non-preprocessed code is analyzed as well.
 */
public class CppDependencyExtractor extends DependencyExtractorBase {

	/** The {@link ELanguage}s accepted by this dependency extractor */
	public static final EnumSet<ELanguage> ACCEPTED_LANGUAGES = LanguageGroups.C_AND_CPP;

	/** The map of dependencies */
	private final SetMap<String, ElementLocation> dependencies = new SetMap<>();

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws SolmeRioException {

		try {
			// information about file includes that were replaced during
			// preprocessing
			List<PreprocessorTokenReplacement> expansionsForUniformPath = dependencyExtractionIndexes.preprocessorExpansionsIndex
					.getExpansionsForUniformPath(tokenElementInfo.getUniformPath());

			// Runs before the compilation command is looked up and does not depend on it.
			extractDependenciesForPreprocessedIncludeDirectives(expansionsForUniformPath, tokenElementInfo);

			// From here on, we are reliant on the compilation command which
			// could be null if no command found for this uniform path
			CompilationCommand compilationCommand = dependencyExtractionIndexes.compileCommandIndex
					.getCommands(Collections.singletonList(tokenElementInfo.getUniformPath())).get(0);

			// find method declarations
			List<ShallowEntity> rootEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
			// Uses the preprocessed entities, so methods in inactive code are not seen here.
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(rootEntities,
					EnumSet.of(EShallowEntityType.METHOD))) {
				extractDependencyFromMethodEntity(entity);
			}

			if (settings.findCppDependenciesInExcludedCode) {
				// compilationCommand may be null. addHeaderInclude then falls back to the path
				// written in the directive.
				extractDependenciesFromNonPreprocessedCode(tokenElementInfo, compilationCommand);
			}

		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}

		// The SetMap collapses identical locations of one target. Both passes may find the same
		// include or method, and each location is kept once.
		ListMap<String, ElementLocation> dependenciesListMap = new ListMap<>();
		for (Map.Entry<String, Set<ElementLocation>> entry : dependencies.entrySet()) {
			dependenciesListMap.addAll(entry.getKey(), entry.getValue());
		}
		return Collections.singletonList(new TypeDependencies(uniformPath, dependenciesListMap));
	}

	/**
	 * Runs the extraction on the non-preprocessed code. Only used if the
	 * {@code findCppDependenciesInExcludedCode} setting is enabled.
	 */
	private void extractDependenciesFromNonPreprocessedCode(TokenElementInfo tokenElementInfo,
			CompilationCommand compilationCommand) {
		// Raw shallow entities fallback to the raw, unpreprocessed entities
		List<ShallowEntity> dirtyRootEntities = tokenElementInfo.getRawShallowEntities();

		// After discarding preprocessor directives, the tokens available in
		// this view represent a
		// superset of the original file which includes all inactive code. We
		// use this superset
		// to find include directives that might not be present in the
		// preprocessor expanded view.
		List<IToken> dirtyTokens = dirtyRootEntities.get(0).getAllTokensOfFile();
		// Requires at least one raw root entity, since an empty list throws here.
		for (IToken dirtyToken : dirtyTokens) {
			if (CPreprocessor.isIncludeDirectiveToken(dirtyToken)) {
				// A token may yield zero or more directives. Each one is reported at the location
				// of the whole token.
				IncludeDirective.createFromTokens(Collections.singletonList(dirtyToken)).forEach(
						includeDirective -> addHeaderInclude(includeDirective, createLocation(dirtyToken), compilationCommand));
			}
		}

		List<ShallowEntity> methodEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(dirtyRootEntities,
				EnumSet.of(EShallowEntityType.METHOD));

		// Discard all incompleted methods, i.e., excluded
		methodEntities.removeIf(Predicate.not(ShallowEntity::isCompleted));

		for (ShallowEntity entity : methodEntities) {
			extractDependencyFromMethodEntity(entity);
		}
	}

	/**
	 * Extracts dependencies for include directives. Resolved include
	 * replacements are mapped to the header type directly. Other replacements
	 * of a single token that looks like an include directive get a dependency
	 * based on the included path written in the code.
	 */
	private void extractDependenciesForPreprocessedIncludeDirectives(List<PreprocessorTokenReplacement> expansionsForUniformPath,
			TokenElementInfo tokenElementInfo) {
		for (PreprocessorTokenReplacement replacement : expansionsForUniformPath) {

			// If the token replacement represents an include directive,
			// cpreprocessor library will give us the path to the included file
			// which made it easy to map it to its corresponding uniform path
			// and subsequently to a type
			if (replacement instanceof PreprocessorIncludeTokenReplacement) {
				PreprocessorIncludeTokenReplacement includeReplacement = (PreprocessorIncludeTokenReplacement) replacement;
				// A resolved include replacement never reaches the single-token heuristic below.
				extractDependencyFromResolvedIncludeDirective(includeReplacement, tokenElementInfo);
			} else if (replacement.originalTokensEndIndex - replacement.originalTokensStartIndex == 1) {

				// The heuristic only makes sense if we have only one
				// replaced token

				IToken startToken = tokenElementInfo.getTokens().get(replacement.originalTokensStartIndex);
				// An empty result means the replaced token is a macro that does not look like an
				// include, so no dependency is added.
				Optional<IncludeDirective> includeDirective = IncludeDirective.createFromToken(startToken);
				if (includeDirective.isPresent()) {
					TextRegionLocation location = buildTextRegionLocationForSingleToken(tokenElementInfo.getUniformPath(), startToken);

					// We assume that a macro which looks like an include
					// directive is actually
					// an intended include directive
					String headerType = buildTypeForHeaderUniformPath(cleanupIncludedFilePath(includeDirective.get().getIncludedFilePath()));
					addDependency(headerType, location);
				}
			}
		}
	}

	/**
	 * Builds a {@link TextRegionLocation} for single-token include directives.
	 * See {@link PreprocessorIncludeTokenReplacement#buildLocationForReplacedTokens(java.util.List, String)}
	 * for multi token variant
	 */
	private static TextRegionLocation buildTextRegionLocationForSingleToken(String uniformPath, IToken token) {
		// A token on zero-based line 4 that spans two lines gives lines 5 to 6. A single-line
		// token starts and ends on the same line.
		return new TextRegionLocation(uniformPath, token.getOffset(), token.getOffset() + token.getText().length(),
				token.getLineNumber() + 1, token.getLineNumber() + StringUtils.countLines(token.getText()));

	}

	/**
	 * Extracts dependencies for a resolved include directive. Unknown types
	 * are only added if {@link #settings}.includeThirdPartyDependencies is
	 * enabled.
	 */
	private void extractDependencyFromResolvedIncludeDirective(PreprocessorIncludeTokenReplacement includeReplacement,
			TokenElementInfo tokenElementInfo) {

		// Built before branching so both branches report the span of the replaced tokens.
		TextRegionLocation location = includeReplacement.buildLocationForReplacedTokens(tokenElementInfo.getTokens(),
				tokenElementInfo.getUniformPath());

		if (!includeReplacement.includedFileIsVisible) {

			// The included file is not visible, so we recover the include
			// path it had in the original code.

			IToken startToken = tokenElementInfo.getTokens().get(includeReplacement.originalTokensStartIndex);
			Optional<IncludeDirective> includeDirective = IncludeDirective.createFromToken(startToken);
			// No dependency is added when the original token cannot be read as an include
			// directive.
			if (includeDirective.isEmpty()) {
				return;
			}
			String fallbackDependencyTarget = buildTypeForHeaderUniformPath(
					cleanupIncludedFilePath(includeDirective.get().getIncludedFilePath()));
			addDependency(fallbackDependencyTarget, location);
		} else {
			// Third party includes are filtered when adding the dependency.
			String headerType = buildTypeForHeaderUniformPath(includeReplacement.uniformPathOfIncludedFile);
			addDependency(headerType, location);
		}
	}

	private static boolean isMethodDeclaration(ShallowEntity entity) {
		// Selects entities by subtype suffix only.
		return entity.getSubtype().endsWith("declaration");
	}

	/**
	 * Adds a dependency for {@code entity} if it is a method declaration that
	 * is not pure virtual.
	 */
	private void extractDependencyFromMethodEntity(ShallowEntity entity) {
		// Pure virtual declarations are skipped, while other declarations produce a "cpp-method:"
		// dependency.
		if (isMethodDeclaration(entity) && !isPureVirtual(entity)) {
			String methodName = CppDependencyUtils.getMethodName(entity);
			if (methodName == null) {
				return;
			}
			addDependency("cpp-method:" + methodName, createLocation(entity));
			return;
		}
	}

	/** Helper function to convert {@code entity} to location. */
	private TextRegionLocation createLocation(ShallowEntity entity) {
		return createLocation(uniformPath, entity.includedTokens());
	}

	/** Helper function to convert {@code token} to location. */
	private TextRegionLocation createLocation(IToken token) {
		return createLocation(uniformPath, Collections.singletonList(token));
	}

	/**
	 * Adds {@code dependency} if third party dependencies are included or if
	 * we consider it a known type.
	 */
	private void addDependency(String dependency, TextRegionLocation location) {
		// Unknown targets are dropped unless third-party dependencies are enabled. Every
		// dependency in this class passes through this filter.
		if (settings.includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(dependency)) {
			dependencies.add(dependency, location);
		}
	}

	/**
	 * Attempts to resolve the header of the include directive based on the
	 * compilation command and adds the dependency. The created dependency
	 * might still be spurious due to missing environment/build system aspects.
	 */
	private void addHeaderInclude(IncludeDirective includeDirective, TextRegionLocation location, @Nullable CompilationCommand compilationCommand) {
		String dependencyTarget = getDependenciesWithBuildSystemInfos(includeDirective, compilationCommand);
		addDependency(dependencyTarget, location);
	}

	@SuppressWarnings("null")
	private static @NonNull String cleanupIncludedFilePath(String includedFilePath) {

		// Separators are normalized before cleaning. Afterwards leading "../" segments are
		// stripped, so "../../inc/a.h" becomes "inc/a.h" and different ".." paths may resolve to
		// the same target.
		String cleanIncludedFilePath = FileSystemUtils.normalizeSeparatorsPlatformIndependently(includedFilePath);
		cleanIncludedFilePath = UniformPathUtils.cleanPath(cleanIncludedFilePath);

		// We want to clean up cases where the relative path we try to resolve
		// goes above the first point AND given this is a fail-back, we dont
		// want to keep an absolute / system wide or rooted path.
		// NOTE: This might result in multiple conflating resolutions for ..
		// paths, but this might be preferable to out of scope (and out of
		// analysis tree!) paths.
		cleanIncludedFilePath = cleanIncludedFilePath.replaceFirst("^(\\.\\./)*", "");
		return cleanIncludedFilePath;
	}

	/**
	 * Tries to resolve the header path with the C standard lookup, using the
	 * include search paths of the compilation command. If there is no
	 * compilation command or the resolved header is not a known type, a
	 * fallback based on the included path is returned.
	 */
	private String getDependenciesWithBuildSystemInfos(IncludeDirective includeDirective, @Nullable CompilationCommand compilationCommand) {

		// Computed up front because three of the exit paths return it.
		String fallbackDependencyTarget = buildTypeForHeaderUniformPath(cleanupIncludedFilePath(includeDirective.getIncludedFilePath()));

		if (compilationCommand == null) {
			return fallbackDependencyTarget;
		}

		// The lookup must be present whenever a compilation command exists, otherwise this throws.
		Optional<String> resolvedIncludeUniformPath = Objects
				.requireNonNull(dependencyExtractionIndexes.fileIncludeLookup)
				.resolveIncludeToUniformPathWithCStandardLookup(includeDirective, uniformPath,
						compilationCommand.getIncludePathDetail().getIncludeSearchPaths(), settings.performCaseSensitiveHeaderResolution);

		if (resolvedIncludeUniformPath.isEmpty()) {
			return fallbackDependencyTarget;
		}

		String potentialType = buildTypeForHeaderUniformPath(resolvedIncludeUniformPath.get());
		// A resolved header counts only if it is a known type, otherwise the written path is used.
		if (typeLookupEnvironment.isKnownType(potentialType)) {
			return potentialType;
		} else {

			// The resolved header is not a known type
			return fallbackDependencyTarget;
		}
	}

	@SuppressWarnings("null") // normalizeHeaderPath not annotated
	private @NonNull String buildTypeForHeaderUniformPath(String resolvedIncludeUniformPath) {
		// The same setting controls case handling during resolution, which keeps the keys of both
		// paths consistent.
		if (settings.performCaseSensitiveHeaderResolution) {
			return "cpp-header:" + resolvedIncludeUniformPath;
		} else {
			return "cpp-header:" + CppDependencyUtils.normalizeHeaderPath(resolvedIncludeUniformPath);
		}
	}

	/**
	 * Returns true if the method ends with {@code = 0} followed by one more
	 * token.
	 */
	private static boolean isPureVirtual(ShallowEntity method) {
		List<IToken> tokens = method.includedTokens();
		int length = tokens.size();
		// Requires that "=" is third from last and "0" is second from last. For example, "virtual
		// void f ( ) = 0 ;" qualifies, with ";" as the final token. The length check keeps the
		// indices in range.
		return length > 3 && tokens.get(length - 3).getType() == ETokenType.EQ && tokens.get(length - 2).getText().equals("0");
	}
}

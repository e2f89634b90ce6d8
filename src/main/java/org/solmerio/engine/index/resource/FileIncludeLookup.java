package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.NearestNeighborFileDependencyFilteringStrategy;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Helper class for code that resolves includes of files ({@link IncludeDirective}s)
 */
public class FileIncludeLookup {

	/** The lookup to check for a files existence */
	private final IMatchingPathsLookup pathsLookup;


	public FileIncludeLookup(IMatchingPathsLookup pathLookupIndex) throws StorageException {
		this.pathsLookup = pathLookupIndex;
	}

	/**
	 * Tries to resolve the given {@link IncludeDirective} to an uniform path of an existing file.
	 * The resolution of an include uses in the following way:
	 * - For <code>#include " "</code> the including file's base directory is used (i.e. the same directory)
	 * - For "#include_next" directives (i.e. which are used to complete #pragma once paths using the same relative path)
     *   the first(!!!) matching include path that does NOT contain the including files base directory is used
	 * - Otherwise, all include paths from the build system are used in the order they are called.
	 * If this does not resolve the include, a heuristic is used.
	 */
	public Optional<String> resolveIncludeToUniformPath(IncludeDirective includedDirective,
			String includingUniformPath, List<String> includeSearchPaths) {
		// The standard lookup runs case-insensitively. The heuristic is consulted only when it
		// finds nothing.
		Optional<String> uniformPath = resolveIncludeToUniformPathWithCStandardLookup(includedDirective, includingUniformPath, includeSearchPaths, false);
		if (uniformPath.isPresent()) {
			return uniformPath;
		} else {
			return resolveIncludeToUniformPathWithHeuristic(includedDirective, includingUniformPath);
		}
	}

	/**
	 * Resolves the included file path to a uniform path.
	 */
	public Optional<String> resolveIncludeToUniformPath(String includedFilePath, String includingUniformPath) {
		// The path is resolved relative to the including file and matched case-insensitively, with
		// the heuristic as fallback.
		String candidate = UniformPathUtils.resolveRelativePath(includingUniformPath, includedFilePath);
		String uniformPath = findCompletePath(candidate, false);
		if(uniformPath != null) {
			return Optional.of(uniformPath);
		}
		return resolveIncludeToUniformPathWithHeuristic(includedFilePath, includingUniformPath);
	}
	
	/**
	 * Resolves to node matching to the best extent. Following the C standard these are the rules to lookup include files:
	 * 1. For '#include "..."' directives the including file's directory should be searched first. For '#includ <...>' this directory needs not be searched.
	 * 2. At second place all include paths in the order passed should be used
	 * 3. For '#include_next' directives include paths below the including file's directory are skipped.
	 *    TODO: searching the directory of the currently processed file afterwards is currently unsupported.
	 *
	 */
	public Optional<String> resolveIncludeToUniformPathWithCStandardLookup(IncludeDirective includeDirective, String includingUniformPath,List<String> includeSearchPaths, boolean useCaseSensitivePathLookup) {
		// Only quoted, non-next includes search relative to the including file. Angle-bracket
		// includes and include_next skip this step.
		if(includeDirective.isUsingQuotes() && !includeDirective.isIncludeNext()) {
			String candidate = UniformPathUtils.resolveRelativePath(includingUniformPath, includeDirective.getIncludedFilePath());
			String uniformPath = findCompletePath(candidate, useCaseSensitivePathLookup);
			if(uniformPath != null) {
				return Optional.of(uniformPath);
			}
		}
		
		for (String includeEntry : includeSearchPaths) {
			// Joins the search path entry with the included path, then normalizes separators and
			// cleans the result before lookup.
			String path = UniformPathUtils.cleanPath(
					UniformPathUtils.normalizeAllSeparators(includeEntry + UniformPathUtils.SEPARATOR + includeDirective.getIncludedFilePath()));
			// Any joined path under the including file's directory is skipped for include_next.
			if(includeDirective.isIncludeNext() && isBelowDirectory(path, UniformPathUtils.getParentPath(includingUniformPath))) {
				continue;
			}
			// The first search path with a match wins, so the order of includeSearchPaths decides
			// ambiguous includes.
			String uniformPath = findCompletePath(path, useCaseSensitivePathLookup);
			if(uniformPath != null ) {
				return Optional.of(uniformPath);
			}
		}
		
		return Optional.empty();
	}

	/**
	 * Resolves to the best guess by using a heuristic. The following steps are executed:
	 * 1. If the directive is an include-next, collect the files matching the included path as suffix, excluding
	 *        files in the including file's directory
	 * 2. If there are such candidates, use the one nearest to the including file.
	 * 3. Otherwise, return the best matching path of the paths lookup, if any.
	 */
	public Optional<String> resolveIncludeToUniformPathWithHeuristic(IncludeDirective includeDirective,
			String includingUniformPath) {
		List<String> candidatePaths = new ArrayList<>();
		// For directives other than include_next, candidatePaths stays empty and resolution falls
		// straight through to lookupBestPath.
		if (includeDirective.isIncludeNext()) {
			String includingDir = UniformPathUtils.getParentPath(includingUniformPath);
			candidatePaths = new ArrayList<>();
			// include-next filters out the including file's directory
			for (String candidatePath : pathsLookup.lookupSuffix(includeDirective.getIncludedFilePath())) {
				// Here only files directly in the including directory are dropped. Files in its
				// subdirectories stay candidates.
				if (UniformPathUtils.getParentPath(candidatePath).equals(includingDir)) {
					continue;
				}
				candidatePaths.add(candidatePath);
			}
		}
		return resolveInclcludeToUniformPathWithHeuristic(includeDirective.getIncludedFilePath(), candidatePaths,
				includingUniformPath);
	}
	
	/**
	 * @see #resolveIncludeToUniformPathWithHeuristic(IncludeDirective, String)
	 */
	public Optional<String> resolveIncludeToUniformPathWithHeuristic(String includeFilePath,
			String includingUniformPath) {
		List<String> candidatePaths = pathsLookup.lookupSuffix(includeFilePath);
		return resolveInclcludeToUniformPathWithHeuristic(includeFilePath, candidatePaths, includingUniformPath);
	}

	private Optional<String> resolveInclcludeToUniformPathWithHeuristic(String includeFilePath, List<String> candidatePaths,
			String includingUniformPath) {
		if (!candidatePaths.isEmpty()) {
			// reduce candidate set to nearest path
			String path = NearestNeighborFileDependencyFilteringStrategy.getNearestPath(includingUniformPath,
					candidatePaths);
			return Optional.of(path);
		} else {
			// May still be empty when the lookup knows no suitable path.
			return pathsLookup.lookupBestPath(includeFilePath);
		}
	}

	/** Whether the path lies in the given directory, respecting separator boundaries. */
	private static boolean isBelowDirectory(String path, String directory) {
		if (directory.isEmpty() || directory.endsWith(String.valueOf(UniformPathUtils.SEPARATOR))) {
			return path.startsWith(directory);
		}
		return path.equals(directory) || path.startsWith(directory + UniformPathUtils.SEPARATOR);
	}

	/** Lookup the correct path for the candidate. */
	private @Nullable String findCompletePath(String candidate, boolean useCaseSensitiveMatching) {
		if (useCaseSensitiveMatching) {
			// In case-sensitive mode, the exact candidate string must appear among the suffix
			// matches.
			if (pathsLookup.lookupSuffix(candidate).contains(candidate)) {
				return candidate;
			}

			return null;
		}

		// The first suffix match equal ignoring case is returned in its stored spelling, which may
		// differ in case from the candidate.
		for(String path : pathsLookup.lookupSuffix(candidate)) {
			if(path.equalsIgnoreCase(candidate)) {
				return path;
			}
		}
		return null;
	}
}

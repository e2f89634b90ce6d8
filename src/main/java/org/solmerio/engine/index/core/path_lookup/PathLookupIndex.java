package org.solmerio.engine.index.core.path_lookup;

import com.google.common.base.Preconditions;
import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index builds on {@link StringIndex} (a persistent Trie) where it stores
 * the paths reversed.
 *
 * By reversing the paths, we can achieve an efficient lookup in both directions.
 *
 * As a paths database, this builds on the assumption that multiple prefix paths
 * (determined based on the common words of multiple paths after normal forms of
 * {@link UniformPathUtils#normalizeAllSeparators(String)} and
 * {@link UniformPathUtils#cleanPath(String)}, and matched with the Trie), have
 * one common longest prefix.
 *
 * Note that this can only do prefix searches, while typically, we search
 * suffixes of a path, so the is proper ensuring of first letter is done to
 * achieve this. Don't use the reversed path to the outside.
 *
 * Be aware that the reversed paths database may not obey normal rules of
 * equality (paths are not unique within the database).
 */
@Index(name = PathLookupIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class PathLookupIndex implements IPathLookupIndex, IMatchingPathsLookup {

	/** The name given in the storage factory. */
	public static final String INDEX_NAME = "path-lookup";

	/** The delegate for the index. */
	private final StringIndex delegate;

	/**
	 * Overwrite for {@link #getPathSuffixSizeRatioThreshold}
	 */
	private final Double pathSuffixSizeRatioThresholdOverwrite;

	/** Constructs a new {@link StringIndex}. */
	public PathLookupIndex(IStore store) {
		// Without an overwrite, getPathSuffixSizeRatioThreshold falls back to the interface
		// default.
		this(store, null);
	}

	/** Constructs a new {@link StringIndex}. */
	public PathLookupIndex(IStore store, Double pathSuffixSizeRatioThresholdOverwrite) {
		this.pathSuffixSizeRatioThresholdOverwrite = pathSuffixSizeRatioThresholdOverwrite;
		delegate = new StringIndex(store);
	}

	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (String uniformPath : uniformPaths) {

			// Keys are lowercased, cleaned and reversed, and always end in a separator. For
			// example, "src/Foo.java" reversed is "avaj.oof/crs", and a trailing "/" is added.
			// Lookups then search for the reversed file name plus "/", which matches whole file
			// names only.
			String reversedPath = PathLookupUtils.normalizeAndReversePathEnsureEnding(uniformPath);
			// The stored value keeps the original casing but drops a leading separator, so results
			// come back in uniform path form.
			pairs.add(reversedPath, PathLookupUtils.stripLeadingSlash(uniformPath));
		}
		delegate.setValues(pairs);
	}

	public void removePaths(Collection<String> uniformPaths) throws StorageException {
		// Keys must be built exactly as in addPaths. Otherwise no stored entry would match and
		// nothing would be removed.
		delegate.removeValues(CollectionUtils.map(uniformPaths, PathLookupUtils::normalizeAndReversePathEnsureEnding));
	}

	/** {@inheritDoc} */
	@Override
	public List<String> lookupSuffix(String suffix) {
		try {
			// The search key gets no trailing separator here. So a suffix may end inside a file
			// name: "oo.java" becomes "avaj.oo", which also prefixes "avaj.oof/...".
			PairList<String, String> entries = delegate
					.getEntriesStartingWith(PathLookupUtils.normalizeAndReversePath(suffix));
			return entries.extractSecondList();
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path suffix " + suffix, e);
			// A storage failure looks the same to callers as "no match".
			return Collections.emptyList();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Pair<String, List<String>>> lookupPath(String path) {
		if (path == null) {
			return Optional.empty();
		}
		// Because of the ensured trailing separator, even a bare file name has a separator. That
		// keeps the check below from failing.
		String normalizedPathReversed = PathLookupUtils.normalizeAndReversePathEnsureEnding(path);
		int firstSeparatorIndex = normalizedPathReversed.indexOf(UniformPathUtils.SEPARATOR_CHAR);
		Preconditions.checkState(firstSeparatorIndex >= 0,
				"Normalization must yield reversed path with a separator at the end.");
		// For "a/Foo.java", the key is "avaj.oof/a/", the separator index is 8 and the prefix is
		// "avaj.oof/". So only entries with the same file name are candidates.
		String reversedFileNameWithSlash = normalizedPathReversed.substring(0, firstSeparatorIndex + 1);

		PairList<String, String> reversedPathsAndCandidatePaths;
		try {
			reversedPathsAndCandidatePaths = delegate.getEntriesStartingWith(reversedFileNameWithSlash);
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path " + path, e);
			return Optional.empty();
		}

		LongestMatchingSuffixPathsCollector longestMatchingSuffixPathsCollector = new LongestMatchingSuffixPathsCollector(
				normalizedPathReversed);
		// Each stored key carries exactly one original path here, since the Trie returns one value
		// per entry.
		reversedPathsAndCandidatePaths.forEach((keyPath, originalPath) -> longestMatchingSuffixPathsCollector
				.collectPath(keyPath, Collections.singletonList(originalPath)));

		return longestMatchingSuffixPathsCollector.getLookupResult(path);
	}

	/** {inheritDoc} */
	@Override
	public Optional<String> lookupBestPath(String path) {
		// Without a plausibility check, every candidate stays in the running.
		return lookupBestPath(path, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> lookupAllPaths(String path) {
		Optional<Pair<String, List<String>>> lookupResultOptional = lookupPath(path);
		if (lookupResultOptional.isEmpty()) {
			return Collections.emptyList();
		} else {
			return lookupResultOptional.get().getSecond();
		}
	}

	/** {inheritDoc} */
	@Override
	public Optional<String> lookupBestPath(String path, PathMatchingPlausibilityCheck plausibilityCheck) {
		Optional<Pair<String, List<String>>> lookupResultOptional = lookupPath(path);
		if (lookupResultOptional.isEmpty()) {
			return Optional.empty();
		}
		// Uses the getter, so a constructor overwrite takes effect here as well.
		return PathLookupUtils.determinePlausibleAndHighestScoringMatch(path, lookupResultOptional.get(),
				plausibilityCheck, getPathSuffixSizeRatioThreshold());
	}

	/**
	 * Returns all entries where the reversed normalized path is the key and the
	 * original path is the value.
	 */
	@Override
	public PairList<String, String> getEntries() throws StorageException {
		// The empty prefix matches every key, so this returns the whole index.
		return delegate.getEntriesStartingWith("");
	}

	public void removeAllEntries() throws StorageException {
		delegate.removeAllEntries();
	}

	/** {@inheritDoc} */
	@Override
	public double getPathSuffixSizeRatioThreshold() {
		// A non-null overwrite always wins. The interface default is only evaluated when no
		// overwrite is set.
		return Objects.requireNonNullElseGet(pathSuffixSizeRatioThresholdOverwrite,
				IPathLookupIndex.super::getPathSuffixSizeRatioThreshold);
	}

	/**
	 * Finds all paths which are matching a given part of the file name.
	 *
	 * @implNote although this operation is very slow since it mainly operates by
	 *           iterating over all paths and filtering for element name, we think
	 *           it should still compete with alternatives, especially since it does
	 *           not need an alternative search index
	 */
	public List<String> lookupByFileNamePart(String fileNamePart) {
		try {
			// Reads every entry in the index. Only the element name is compared,
			// case-insensitively, so directory names never match.
			return delegate.getAllEntries().extractSecondList().stream()
					.filter(path -> StringUtils.containsIgnoreCase(UniformPathUtils.getElementName(path), fileNamePart))
					.toList();
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path " + fileNamePart, e);
			return new ArrayList<>();
		}
	}
}

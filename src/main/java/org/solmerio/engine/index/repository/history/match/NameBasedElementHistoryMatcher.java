package org.solmerio.engine.index.repository.history.match;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.repository.history.match.name.PathEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;

/**
 * Attempts to find the origin of elements, which were newly added to their
 * repository, by detecting clones between them and other elements that are
 * candidates as to where they may have been renamed from.
 */
public class NameBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** Log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Cutoff threshold below which apparent copy matches are ignored. */
	private static final double CLONE_THRESHOLD = 0.5;

	/**
	 * Commit descriptor of the head revision relative to which the element histories
	 * should be matched.
	 */
	private final ParentedCommitDescriptor commit;

	/** Path index. */
	private final PathByNameIndex pathIndex;

	/** Clone index of the head revision. */
	private final CloneChunkByPathIndex byPathIndexHead;

	/** Clone index of the parent revision of the head revision. */
	private final CloneChunkByPathIndex byPathIndexParent;

	/** Constructor. */
	public NameBasedElementHistoryMatcher(PathByNameIndex pathIndex, CloneChunkByPathIndex byPathIndexHead,
			CloneChunkByPathIndex byPathIndexParent, ParentedCommitDescriptor commit) {
		this.pathIndex = pathIndex;
		this.byPathIndexHead = byPathIndexHead;
		this.byPathIndexParent = byPathIndexParent;
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> match(Set<String> addedPaths) throws StorageException {
		Map<String, String> matches = new HashMap<>();
		// Non-code paths are dropped before the lookups. The list order then ties together paths,
		// names, path entries and chunk lists by index.
		List<String> addedPathsAsList = new ArrayList<>(reduceToCodePaths(addedPaths));
		List<String> addedNames = PathByNameIndex.extractNamesFromPaths(addedPathsAsList);

		// A null entry means the name is unknown in the index. That entry is skipped rather than
		// failing the whole batch.
		List<PathEntry> pathEntries = pathIndex.getPathsByNames(addedNames);

		List<CloneChunkList> addedElementsChunks = byPathIndexHead.getChunksForElements(addedPathsAsList);

		for (int i = 0; i < addedNames.size(); i++) {
			PathEntry pathEntry = pathEntries.get(i);
			if (pathEntry == null) {
				LOGGER.error("No full path found for file name '" + addedNames.get(i)
						+ "' anywhere in the repository. Skipping this entry.");
				continue;
			}
			String addedPath = addedPathsAsList.get(i);

			List<String> originCandidates = getSortedCandidatePaths(addedPath, pathEntry, commit);

			performPairwiseComparisonWithOriginCandidates(addedPath, addedElementsChunks.get(i),
					originCandidates, matches);

		}

		return matches;
	}

	/**
	 * Returns a sorted list of candidate paths. A path other than the given one is
	 * a candidate if it was added before the given commit and was either not
	 * deleted at all or deleted in that commit.
	 */
	private static List<String> getSortedCandidatePaths(String filePath, PathEntry pathEntry, CommitDescriptor commit) {
		List<String> candidates = new ArrayList<>();

		for (String path : pathEntry.getAllPaths()) {
			Long deletedTimestamp = pathEntry.getDeletedTimestamp(path);

			// A candidate must be a different path that was added strictly before this commit. It
			// must also still exist or have been deleted exactly at this commit's timestamp, which
			// is how a rename in this commit looks.
			if (!path.equals(filePath) && pathEntry.getAddedTimestamp(path) < commit.getTimestamp()
					&& (deletedTimestamp == null || deletedTimestamp == commit.getTimestamp())) {
				candidates.add(path);
			}
		}

		// sort candidates such that they are ordered by directory similarity, if a
		// better match is found this will ensure it is used
		candidates.sort(new PathSimilaritySorter(filePath));

		return candidates;
	}

	/**
	 * Checks the similarity of the hashes and finds matches, updating the provided match map in the process.
	 */
	private void performPairwiseComparisonWithOriginCandidates(String addedPath,
			CloneChunkList addedElementChunks, List<String> originCandidates, Map<String, String> matches)
			throws StorageException {

		// An empty candidate list returns early, which avoids an index lookup with no paths.
		if (originCandidates.isEmpty()) {
			return;
		}

		List<CloneChunkList> oldElementsChunks = byPathIndexParent.getChunksForElements(originCandidates);

		for (int i = 0; i < originCandidates.size(); i++) {

			String originCandidate = originCandidates.get(i);
			CloneChunkList oldElementChunks = oldElementsChunks.get(i);

			double coverage = CloneBasedElementHistoryMatcher.getMatchedCoverage(addedElementChunks,
					oldElementChunks, byPathIndexHead.getChunkLength(), CLONE_THRESHOLD);
			// The first candidate with positive coverage wins, and later ones are not tried.
			// Because candidates are sorted by directory similarity, the closest path is preferred
			// over one with higher coverage. Both sides must reach 0.5.
			if (coverage > 0) {
				matches.put(addedPath, originCandidate);
				return;
			}
		}
	}

	/** Filter out all non-code files (i.e. text/line files, and those without language). */
	private static Set<String> reduceToCodePaths(Collection<String> paths) {
		Set<String> result = new HashSet<>();

		for (String path : paths) {
			ELanguage language = ELanguage.fromPath(path);
			// A path with no recognised language, or with TEXT or LINE, gives no clone chunks
			// worth comparing.
			if (language != null && language != ELanguage.TEXT && language != ELanguage.LINE) {
				result.add(path);
			}
		}

		return result;
	}

	/**
	 * Class that sorts candidate paths based on reference string provided. The path
	 * that has the most similar path the given reference path will be placed at the
	 * beginning of the list of sorted paths, while very dissimilar paths will be
	 * placed at the end.
	 */
	private static class PathSimilaritySorter implements Comparator<String> {

		/** Given path (not from the candidates). */
		private final String[] splitPath;

		/** Constructor. */
		public PathSimilaritySorter(String path) {
			splitPath = UniformPathUtils.splitPath(path);
		}

		/** {@inheritDoc} */
		@Override
		public int compare(String path1, String path2) {
			Diff.Delta<String> delta1 = Diff.computeDelta(UniformPathUtils.splitPath(path1), splitPath);
			Diff.Delta<String> delta2 = Diff.computeDelta(UniformPathUtils.splitPath(path2), splitPath);

			// A smaller delta between path segments sorts first. For reference src/a/Foo.java,
			// src/b/Foo.java differs in fewer segments than lib/x/y/Foo.java and comes earlier.
			return delta1.getSize() - delta2.getSize();
		}

	}
}

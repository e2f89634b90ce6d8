package org.solmerio.engine.index.repository.history.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Attempts to find the origin of elements, which were newly added to their
 * repository, by detecting clones between them and elements that already
 * existed in their supposed origin.<br>
 *
 * To determine the match between an element and an origin candidate, the
 * following procedure is applied:<br>
 * - Determine all code chunks of that element.<br>
 * - Find all code clones from all the code chunks found in the head revision
 * of the repository. The code clones with the same chunkId as the newly added
 * element are the origin code clones.<br>
 * - Take all code chunks, where the origin code clone also appears, from the
 * origin commit. The resulting collection of code chunks constitutes all
 * possible origin code chunks.<br>
 * - If the coverage of clone code, in both the new element and the origin candidate,
 * is above a certain threshold, the origin is matched with the new element.<br>
 *
 * This matching strategy does not prefer better matches to worse matches of
 * elements that may have been renamed within the delta window.
 */
public class CloneBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** Cutoff threshold below which apparent copy matches are ignored. */
	private static final double CLONE_THRESHOLD_1 = 0.7;

	/**
	 * Minimum coverage that both the added element and the origin candidate must
	 * reach to be considered a match.
	 */
	private static final double CLONE_THRESHOLD_2 = 0.6;

	/** Clone index of the head revision. */
	private final CloneChunkByPathIndex byPathIndexHead;

	/** Clone index of the parent revision of the head revision. */
	private final CloneChunkByHashIndex byHashIndexParent;

	/** Constructor. */
	public CloneBasedElementHistoryMatcher(CloneChunkByPathIndex byPathIndexHead,
			CloneChunkByHashIndex byHashIndexParent) {
		this.byPathIndexHead = byPathIndexHead;
		this.byHashIndexParent = byHashIndexParent;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> match(Set<String> addedPaths) throws StorageException {
		Map<String, String> matches = new HashMap<>();
		// The list fixes one order for the added paths, and the chunk lists fetched for them are
		// read back by the same index.
		List<String> addedPathsList = new ArrayList<>(addedPaths);

		List<CloneChunkList> addedPathsChunks = byPathIndexHead.getChunksForElements(addedPathsList);
		Map<Long, CloneChunkList> allChunksByHash = mapAllChunksByHash(addedPathsChunks);

		for (int i = 0; i < addedPathsList.size(); i++) {
			CloneChunkList addedPathChunks = addedPathsChunks.get(i);
			ListMap<String, CloneChunk> chunksByPath = getChunksFromCopiesByPath(allChunksByHash,
					addedPathChunks);

			// Starting at 0 means only positive coverage can win, because getMatchedCoverage
			// returns -1 for a candidate that shares nothing or misses the threshold. The strict
			// comparison keeps the first candidate on ties.
			double bestCoverage = 0;
			String bestPath = null;

			for (String oldPath : chunksByPath.getKeys()) {
				// Both the added element and the candidate must reach 0.6 here. The value returned
				// is the added element's coverage only.
				double coverage = getMatchedCoverage(addedPathChunks, new CloneChunkList(chunksByPath.getCollection(oldPath)),
						byPathIndexHead.getChunkLength(), CLONE_THRESHOLD_2);
				if (coverage > bestCoverage) {
					bestCoverage = coverage;
					bestPath = oldPath;
				}
			}

			// This is a second, stricter cut on the added element's coverage alone. A match
			// therefore needs more than 0.7 on the new side and at least 0.6 on the old side.
			// bestPath cannot be null here, since a coverage above 0 always set it.
			if (bestCoverage > CLONE_THRESHOLD_1) {
				matches.put(addedPathsList.get(i), bestPath);
			}
		}
		return matches;
	}

	/**
	 * Maps all {@link CloneChunk}s that exist in the added elements, by their chunk hash.
	 * These chunks are subsequently used to map to the changed elements' origins.
	 */
	private Map<Long, CloneChunkList> mapAllChunksByHash(List<CloneChunkList> addedPathsChunks) throws StorageException {

		// The hash list and the chunk lists returned for it are paired by position, so their order
		// must stay in step.
		List<Long> allHashes = getDistinctChunkHashes(addedPathsChunks);

		List<CloneChunkList> allCloneChunks = byHashIndexParent.getChunksForHashes(allHashes);

		Map<Long, CloneChunkList> allChunksByHash = new HashMap<>();

		for (int i = 0; i < allHashes.size(); i++) {
			allChunksByHash.put(allHashes.get(i), allCloneChunks.get(i));
		}

		return allChunksByHash;
	}

	/** Returns a list of all distinct chunk hashes in the given list of {@link CloneChunkList}s. */
	private static List<Long> getDistinctChunkHashes(List<CloneChunkList> chunkLists) {
		return chunkLists.stream().flatMap(Collection::stream).map(CloneChunk::getChunkHash).distinct().toList();
	}

	/**
	 * Returns a map between origin paths and lists of chunks from the origin, given a list of
	 * code chunks. The paths are determined by finding any code chunk from the origin, where
	 * an origin code chunk exists.
	 */
	private static ListMap<String, CloneChunk> getChunksFromCopiesByPath(
			Map<Long, CloneChunkList> allChunksByHash, CloneChunkList addedPathChunks) {
		ListMap<String, CloneChunk> chunksByPath = new ListMap<>();

		for (Long hash : addedPathChunks.getIncludedHashes()) {
			// Every hash of an added element was collected into allChunksByHash beforehand, so
			// each lookup corresponds to a key put there.
			for (CloneChunk chunk : allChunksByHash.get(hash)) {
				// Parent chunks are grouped by their origin ID. A chunk shared by several added
				// hashes is added once per hash.
				chunksByPath.add(chunk.getOriginId(), chunk);
			}
		}
		return chunksByPath;
	}

	/**
	 * Determines if/how closely an element matches an origin candidate with the provided
	 * chunks and chunk length. The closer to 1, the better the match.
	 */
	public static double getMatchedCoverage(CloneChunkList newElementChunks, CloneChunkList oldElementChunks,
			int chunkLength, double threshold) {
		// -1 is the "no match" result. Callers only accept positive values, so empty input never
		// matches.
		if (CollectionUtils.isNullOrEmpty(newElementChunks) || CollectionUtils.isNullOrEmpty(oldElementChunks)) {
			return -1d;
		}

		Set<Long> commonHashes = CollectionUtils.intersectionSet(newElementChunks.getIncludedHashes(),
				oldElementChunks.getIncludedHashes());

		if (commonHashes.isEmpty()) {
			return -1d;
		}

		double coverageNew = determineCoverage(newElementChunks, commonHashes, chunkLength);
		double coverageOld = determineCoverage(oldElementChunks, commonHashes, chunkLength);

		if (coverageNew < threshold || coverageOld < threshold) {
			return -1d;
		}

		// The old element's coverage only gates the result. Only the new element's coverage is
		// returned, so a small new file copied out of a large old one can still score high.
		return coverageNew;
	}

	/**
	 * Determines the coverage of the provided element chunks and common hashes, given the
	 * chunk length. Eg. if 20 chunks of length 10 exist in file with length 200, the coverage
	 * would be 1, 100% coverage! If 1 chunk exists, the result would be 0.05.
	 */
	private static double determineCoverage(CloneChunkList elementChunks, Set<Long> commonHashes, int chunkLength) {
		// Each chunk becomes the inclusive unit range [first, first + chunkLength - 1]. With
		// chunkLength 5, three common chunks at units 0, 10 and 20 of a 60-unit element give 15 /
		// 60 = 0.25.
		RegionSet clonedRegions = new RegionSet();

		clonedRegions.addAll(CollectionUtils.filterAndMap(elementChunks,
				chunk -> commonHashes.contains(chunk.getChunkHash()), chunk -> new Region(chunk.getFirstUnitIndex(),
						chunk.getFirstUnitIndex() + chunkLength - 1)));

		// All chunks of one list belong to the same element, so the first chunk's unit count
		// serves as the denominator. getMatchedCoverage has already ensured the list is not empty.
		return clonedRegions.getPositionCount() / (double) elementChunks.get(0).getElementUnits();
	}
}

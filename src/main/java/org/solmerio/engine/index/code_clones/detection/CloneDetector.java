package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index based clone detection: the chunks of the given elements are looked up
 * by hash, and runs of consecutive chunks that occur elsewhere in the same
 * order form clones. All places of one run of the same length form a clone
 * class.
 */
public class CloneDetector {

	/** The maximal number of units between two matching runs that are joined with gaps. */
	private static final int MAX_GAP_UNITS = 2;

	/** Chunks by element. */
	private final CloneChunkByPathIndex byPathIndex;

	/** Chunks by hash. */
	private final CloneChunkByHashIndex byHashIndex;

	/** Constructor. */
	public CloneDetector(CloneChunkByPathIndex byPathIndex, CloneChunkByHashIndex byHashIndex) {
		this.byPathIndex = byPathIndex;
		this.byHashIndex = byHashIndex;
	}

	/**
	 * Reports the clone classes that have at least one clone in the given
	 * elements and whose clones are at least minLength units long.
	 */
	public void reportClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			boolean allowGaps) throws StorageException {
		int chunkLength = byPathIndex.getChunkLength();
		List<CloneChunkList> chunkLists = byPathIndex.getChunksForElements(uniformPaths);
		Set<CloneClass> reported = new LinkedHashSet<>();
		for (CloneChunkList chunks : chunkLists) {
			if (chunks.isEmpty()) {
				continue;
			}
			reported.addAll(detectClones(chunks, chunkLength, minLength, allowGaps));
		}
		reported.forEach(reporter::report);
	}

	/** Detects the clone classes of one element. */
	private List<CloneClass> detectClones(CloneChunkList chunks, int chunkLength, int minLength, boolean allowGaps)
			throws StorageException {
		List<Long> hashes = new ArrayList<>(chunks.getIncludedHashes());
		List<CloneChunkList> chunksForHashes = byHashIndex.getChunksForHashes(hashes);
		Map<Long, CloneChunkList> byHash = new HashMap<>();
		for (int i = 0; i < hashes.size(); i++) {
			byHash.put(hashes.get(i), chunksForHashes.get(i));
		}

		String originId = chunks.get(0).getOriginId();
		// occurrences of each chunk of the element (by unit index) in other places
		List<Map<String, CloneChunk>> occurrences = new ArrayList<>();
		for (CloneChunk chunk : chunks) {
			Map<String, CloneChunk> places = new HashMap<>();
			for (CloneChunk other : byHash.get(chunk.getChunkHash())) {
				if (!(other.getOriginId().equals(originId) && other.getFirstUnitIndex() == chunk.getFirstUnitIndex())) {
					places.put(key(other.getOriginId(), other.getFirstUnitIndex()), other);
				}
			}
			occurrences.add(places);
		}

		Map<String, CloneClass> classes = new HashMap<>();
		for (int i = 0; i < chunks.size(); i++) {
			for (CloneChunk start : occurrences.get(i).values()) {
				String otherId = start.getOriginId();
				int otherIndex = start.getFirstUnitIndex();
				if (i > 0 && isSuccessor(chunks, i - 1)
						&& occurrences.get(i - 1).containsKey(key(otherId, otherIndex - 1))) {
					// not the start of a run
					continue;
				}
				Run run = extendRun(chunks, occurrences, i, otherId, otherIndex);
				if (allowGaps) {
					run = joinGappedRuns(chunks, occurrences, run, otherId, chunkLength);
				}
				int length = chunks.get(run.lastOwnIndex).getFirstUnitIndex() + chunkLength
						- chunks.get(i).getFirstUnitIndex();
				if (length < minLength) {
					continue;
				}
				CloneClass cloneClass = classes.computeIfAbsent(i + ":" + length + ":" + run.gaps,
						k -> new CloneClass(length));
				cloneClass.add(createClone(chunks.get(i), chunks.get(run.lastOwnIndex), length, run.gaps));
				cloneClass.add(createClone(start, run.lastOtherChunk, length, run.gaps));
			}
		}
		return new ArrayList<>(classes.values());
	}

	/** Extends a run of matching chunks from own index i and the other place. */
	private static Run extendRun(CloneChunkList chunks, List<Map<String, CloneChunk>> occurrences, int i,
			String otherId, int otherIndex) {
		int length = 1;
		CloneChunk lastOther = occurrences.get(i).get(key(otherId, otherIndex));
		while (i + length < chunks.size() && isSuccessor(chunks, i + length - 1)) {
			CloneChunk next = occurrences.get(i + length).get(key(otherId, otherIndex + length));
			if (next == null) {
				break;
			}
			lastOther = next;
			length++;
		}
		return new Run(i + length - 1, lastOther, 0);
	}

	/**
	 * Joins runs that follow the given one after the same small number of
	 * differing units in both places.
	 */
	private static Run joinGappedRuns(CloneChunkList chunks, List<Map<String, CloneChunk>> occurrences, Run run,
			String otherId, int chunkLength) {
		Run joined = run;
		boolean extended = true;
		while (extended) {
			extended = false;
			int ownEnd = chunks.get(joined.lastOwnIndex).getFirstUnitIndex() + chunkLength - 1;
			int otherEnd = joined.lastOtherChunk.getFirstUnitIndex() + chunkLength - 1;
			for (int gap = 1; gap <= MAX_GAP_UNITS && !extended; gap++) {
				int ownNext = indexOfUnit(chunks, ownEnd + gap + 1);
				if (ownNext < 0 || !occurrences.get(ownNext).containsKey(key(otherId, otherEnd + gap + 1))) {
					continue;
				}
				Run next = extendRun(chunks, occurrences, ownNext, otherId, otherEnd + gap + 1);
				joined = new Run(next.lastOwnIndex, next.lastOtherChunk, joined.gaps + gap);
				extended = true;
			}
		}
		return joined;
	}

	/** Returns the list index of the chunk starting at the given unit, or -1. */
	private static int indexOfUnit(CloneChunkList chunks, int unitIndex) {
		for (int i = 0; i < chunks.size(); i++) {
			if (chunks.get(i).getFirstUnitIndex() == unitIndex) {
				return i;
			}
		}
		return -1;
	}

	/** Whether the chunk after index i starts at the unit right after chunk i's start. */
	private static boolean isSuccessor(CloneChunkList chunks, int i) {
		return i + 1 < chunks.size() && chunks.get(i + 1).getFirstUnitIndex() == chunks.get(i).getFirstUnitIndex() + 1;
	}

	/** Creates a clone from the first and the last chunk of a run. */
	private static Clone createClone(CloneChunk first, CloneChunk last, int length, int gaps) {
		TextRegionLocation location = new TextRegionLocation(first.getOriginId(), first.getFirstRawStartOffset(),
				last.getLastRawEndOffset(), first.getFirstRawStartLine(), last.getLastRawEndLine());
		return new Clone(location, first.getFirstUnitIndex(), length, gaps);
	}

	/** Key of a chunk place. */
	private static String key(String originId, int unitIndex) {
		return unitIndex + ":" + originId;
	}

	/**
	 * A run of matching chunks.
	 *
	 * @param lastOwnIndex
	 *            list index of the last own chunk
	 * @param lastOtherChunk
	 *            the last matching chunk of the other place
	 * @param gaps
	 *            the number of differing units in the run
	 */
	private record Run(int lastOwnIndex, CloneChunk lastOtherChunk, int gaps) {
	}
}

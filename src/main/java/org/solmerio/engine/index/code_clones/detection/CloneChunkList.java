package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.lib.commons.string.StringUtils;

/** A list of {@link CloneChunk}s, as stored in the chunk indexes. */
public class CloneChunkList extends ArrayList<CloneChunk> {

	private static final long serialVersionUID = 1L;

	/** Constructor for an empty list. */
	public CloneChunkList() {
		super();
	}

	/** Constructor. */
	public CloneChunkList(Collection<? extends CloneChunk> chunks) {
		super(chunks);
	}

	/** Returns the distinct hashes of the chunks. */
	public Set<Long> getIncludedHashes() {
		Set<Long> hashes = new HashSet<>();
		for (CloneChunk chunk : this) {
			hashes.add(chunk.getChunkHash());
		}
		return hashes;
	}

	/**
	 * Creates the chunks of the given units of an element: one for each window
	 * of chunkLength consecutive units, hashed over their normalized content.
	 */
	public static CloneChunkList createChunks(String uniformPath, List<Unit> units, int chunkLength) {
		CloneChunkList chunks = new CloneChunkList();
		for (int start = 0; start + chunkLength <= units.size(); start++) {
			StringBuilder content = new StringBuilder();
			for (Unit unit : units.subList(start, start + chunkLength)) {
				content.append(unit.getContent()).append('\n');
			}
			byte[] bytes = StringUtils.stringToBytes(content.toString());
			long hash = CloneChunkByPathIndex.HASH_FACTORY.hash64().hash(bytes, 0, bytes.length, 0);
			Unit first = units.get(start);
			Unit last = units.get(start + chunkLength - 1);
			chunks.add(new CloneChunk(uniformPath, hash, start, units.size(), first.getRawStartLine(),
					first.getRawStartOffset(), last.getRawEndLine(), last.getRawEndOffset()));
		}
		return chunks;
	}
}

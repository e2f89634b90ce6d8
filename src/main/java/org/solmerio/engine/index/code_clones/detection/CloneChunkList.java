package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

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
}

package org.solmerio.engine.index.code_clones.detection;

import java.io.Serializable;

/**
 * A chunk of consecutive normalized units of an element, identified by the hash
 * of their normalized content. Equal hashes in different places point to
 * (potential) clones.
 */
public class CloneChunk implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The origin id, i.e. the uniform path of the element. */
	private final String originId;

	/** The hash of the normalized content of the chunk's units. */
	private final long chunkHash;

	/** The index of the first unit of the chunk in the element. */
	private final int firstUnitIndex;

	/** The number of units of the whole element. */
	private final int elementUnits;

	/** The raw (1-based) start line of the first unit. */
	private final int firstRawStartLine;

	/** The raw start offset of the first unit. */
	private final int firstRawStartOffset;

	/** The raw (1-based) end line of the last unit. */
	private final int lastRawEndLine;

	/** The raw (exclusive) end offset of the last unit. */
	private final int lastRawEndOffset;

	/** Constructor. */
	public CloneChunk(String originId, long chunkHash, int firstUnitIndex, int elementUnits, int firstRawStartLine,
			int firstRawStartOffset, int lastRawEndLine, int lastRawEndOffset) {
		this.originId = originId;
		this.chunkHash = chunkHash;
		this.firstUnitIndex = firstUnitIndex;
		this.elementUnits = elementUnits;
		this.firstRawStartLine = firstRawStartLine;
		this.firstRawStartOffset = firstRawStartOffset;
		this.lastRawEndLine = lastRawEndLine;
		this.lastRawEndOffset = lastRawEndOffset;
	}

	/** Returns the origin id (uniform path). */
	public String getOriginId() {
		return originId;
	}

	/** Returns the chunk hash. */
	public long getChunkHash() {
		return chunkHash;
	}

	/** Returns the index of the first unit in the element. */
	public int getFirstUnitIndex() {
		return firstUnitIndex;
	}

	/** Returns the number of units of the element. */
	public int getElementUnits() {
		return elementUnits;
	}

	/** Returns the raw start line of the first unit. */
	public int getFirstRawStartLine() {
		return firstRawStartLine;
	}

	/** Returns the raw start offset of the first unit. */
	public int getFirstRawStartOffset() {
		return firstRawStartOffset;
	}

	/** Returns the raw end line of the last unit. */
	public int getLastRawEndLine() {
		return lastRawEndLine;
	}

	/** Returns the raw end offset of the last unit. */
	public int getLastRawEndOffset() {
		return lastRawEndOffset;
	}

	@Override
	public String toString() {
		return originId + "@" + firstUnitIndex + ":" + Long.toHexString(chunkHash);
	}
}

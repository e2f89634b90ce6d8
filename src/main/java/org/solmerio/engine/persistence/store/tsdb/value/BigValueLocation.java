package org.solmerio.engine.persistence.store.tsdb.value;

/**
 * Location of a big value in a big value file.
 */
public class BigValueLocation {

	/** Value file ID. */
	private final int fileId;

	/** Start offset of the value (containing all meta data). */
	private final int dataStartOffset;

	/** Start offset of the actual value (behind all meta-data). */
	private final int valueStartOffset;

	/** Length of the compressed value. */
	private final int compressedValueSize;

	/** Store ID this value belongs to. */
	private final long storeId;

	/** Constructor. */
	public BigValueLocation(int fileId, int dataStartOffset, int valueStartOffset, int compressedValueSize,
			long storeId) {
		// No check is made here that valueStartOffset is at least dataStartOffset plus the header
		// size. BigValueFile derives the key length from that difference.
		this.fileId = fileId;
		this.dataStartOffset = dataStartOffset;
		this.valueStartOffset = valueStartOffset;
		this.compressedValueSize = compressedValueSize;
		this.storeId = storeId;
	}

	/** File ID. */
	public int getFileId() {
		return fileId;
	}

	/** Start offset of data (containing all meta data). */
	public int getDataStartOffset() {
		// All offsets are ints, which limits a value file to Integer.MAX_VALUE bytes.
		return dataStartOffset;
	}

	/** Start offset of the actual value in the file. */
	public int getValueStartOffset() {
		return valueStartOffset;
	}

	/** Compressed value length. */
	public int getCompressedValueLength() {
		return compressedValueSize;
	}

	/** Store ID of the store this value belongs to. */
	public long getStoreId() {
		return storeId;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[file id: " + fileId + ", data start: " + dataStartOffset + ", value start: " + valueStartOffset
				+ ", compressed value length: " + compressedValueSize + "]";
	}
}

package org.solmerio.lib.commons.filesystem;

/**
 * Units of data size with binary (1024-based) multiples, in ascending order.
 */
public enum ByteUnit {

	/** Bytes. */
	BYTES(1L),

	/** Kibibytes (1024 bytes). */
	KIBIBYTES(1L << 10),

	/** Mebibytes (1024 kibibytes). */
	MEBIBYTES(1L << 20),

	/** Gibibytes (1024 mebibytes). */
	GIBIBYTES(1L << 30),

	/** Tebibytes (1024 gibibytes). */
	TEBIBYTES(1L << 40);

	/** The number of bytes in one unit. */
	private final long bytes;

	ByteUnit(long bytes) {
		this.bytes = bytes;
	}

	/** Returns how many of the given (smaller or equal) unit make one of this unit. */
	public long getMultiplier(ByteUnit unit) {
		return bytes / unit.bytes;
	}

	/** Converts a value in this unit to bytes. */
	public long toBytes(long value) {
		return value * bytes;
	}

	/** Converts a value in this unit to mebibytes (rounded down). */
	public long toMebiBytes(long value) {
		return convert(value, MEBIBYTES);
	}

	/** Converts a value in this unit to gibibytes (rounded down). */
	public long toGibiBytes(long value) {
		return convert(value, GIBIBYTES);
	}

	private long convert(long value, ByteUnit target) {
		if (bytes >= target.bytes) {
			return value * (bytes / target.bytes);
		}
		return value / (target.bytes / bytes);
	}
}

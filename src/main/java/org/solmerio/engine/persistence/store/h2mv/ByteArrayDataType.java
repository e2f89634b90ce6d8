package org.solmerio.engine.persistence.store.h2mv;

import java.nio.ByteBuffer;
import java.util.Comparator;

import org.h2.mvstore.DataUtils;
import org.h2.mvstore.WriteBuffer;
import org.h2.mvstore.type.BasicDataType;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;

/**
 * MVStore data type for byte array keys and values. Keys are ordered lexicographically as unsigned bytes, the order
 * of all stores.
 */
public class ByteArrayDataType extends BasicDataType<byte[]> {

	/** The singleton instance. */
	public static final ByteArrayDataType INSTANCE = new ByteArrayDataType();

	/** The key order. */
	public static final Comparator<byte[]> COMPARATOR = ByteArrayComparator.INSTANCE;

	@Override
	public int compare(byte[] a, byte[] b) {
		return COMPARATOR.compare(a, b);
	}

	@Override
	public int getMemory(byte[] data) {
		return data.length + 24;
	}

	@Override
	public void write(WriteBuffer buffer, byte[] data) {
		buffer.putVarInt(data.length);
		buffer.put(data);
	}

	@Override
	public byte[] read(ByteBuffer buffer) {
		byte[] data = new byte[DataUtils.readVarInt(buffer)];
		buffer.get(data);
		return data;
	}

	@Override
	public byte[][] createStorage(int size) {
		return new byte[size][];
	}
}

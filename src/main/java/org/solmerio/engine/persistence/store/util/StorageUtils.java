package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for working with {@link IStore}s and their values. */
public class StorageUtils {

	/** Number of entries written at once by {@link #copyStore(IStore, IStore)}. */
	private static final int COPY_BATCH_SIZE = 1000;

	/** Type tags of the compact object format (see {@link #writeCompactObject(Object, DataOutputStream)}). */
	private static final byte COMPACT_NULL = 0, COMPACT_DOUBLE = 1, COMPACT_LONG = 2, COMPACT_INTEGER = 3,
			COMPACT_STRING = 4, COMPACT_BOOLEAN = 5, COMPACT_SERIALIZED = 6;

	/** Serializes the object with Java serialization. */
	public static byte[] serialize(Object object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + object.getClass().getName() + ": " + e.getMessage(), e);
		}
		return bytes.toByteArray();
	}

	/** Deserializes a value written by {@link #serialize(Object)}. Returns <code>null</code> for <code>null</code>. */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not deserialize value: " + e.getMessage(), e);
		}
	}

	/** Deserializes each value (<code>null</code> stays <code>null</code>). */
	public static <T> List<T> deserializeValues(List<byte[]> values) throws StorageException {
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Deserializes a serialized list of strings. */
	public static List<String> deserializeStringList(byte[] value) throws StorageException {
		return deserialize(value);
	}

	/**
	 * Serializes a simple value (<code>null</code>, number, string, boolean) in a short form; other values are
	 * serialized with Java serialization.
	 */
	public static byte[] serializeCompactObject(Object object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			writeCompactObject(object, out);
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return bytes.toByteArray();
	}

	/** Reads a value written by {@link #serializeCompactObject(Object)}. Returns <code>null</code> for <code>null</code>. */
	public static Object deserializeCompactObject(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			return readCompactObject(in);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Writes the value in the compact format: a type tag followed by the value. */
	public static void writeCompactObject(Object object, DataOutputStream out) throws IOException {
		switch (object) {
		case null -> out.writeByte(COMPACT_NULL);
		case Double d -> {
			out.writeByte(COMPACT_DOUBLE);
			out.writeDouble(d);
		}
		case Long l -> {
			out.writeByte(COMPACT_LONG);
			out.writeLong(l);
		}
		case Integer i -> {
			out.writeByte(COMPACT_INTEGER);
			out.writeInt(i);
		}
		case String s -> {
			out.writeByte(COMPACT_STRING);
			writeBytes(s.getBytes(StandardCharsets.UTF_8), out);
		}
		case Boolean b -> {
			out.writeByte(COMPACT_BOOLEAN);
			out.writeBoolean(b);
		}
		default -> {
			out.writeByte(COMPACT_SERIALIZED);
			try {
				writeBytes(serialize(object), out);
			} catch (StorageException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		}
	}

	/** Writes the length and the bytes. */
	private static void writeBytes(byte[] bytes, DataOutputStream out) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** Reads a value written by {@link #writeCompactObject(Object, DataOutputStream)}. */
	public static Object readCompactObject(DataInputStream in) throws IOException {
		byte type = in.readByte();
		switch (type) {
		case COMPACT_NULL:
			return null;
		case COMPACT_DOUBLE:
			return in.readDouble();
		case COMPACT_LONG:
			return in.readLong();
		case COMPACT_INTEGER:
			return in.readInt();
		case COMPACT_STRING:
			return new String(readBytes(in), StandardCharsets.UTF_8);
		case COMPACT_BOOLEAN:
			return in.readBoolean();
		case COMPACT_SERIALIZED:
			try {
				return deserialize(readBytes(in));
			} catch (StorageException e) {
				throw new IOException(e.getMessage(), e);
			}
		default:
			throw new IOException("Unknown compact object type " + type);
		}
	}

	/** Reads bytes written by {@link #writeBytes(byte[], DataOutputStream)}. */
	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Returns the smallest key that is greater than all keys starting with the prefix, or <code>null</code> if there is
	 * none (empty prefix or only 0xFF bytes), which scans to the end.
	 */
	public static byte[] getPrefixEnd(byte[] prefix) {
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] end = Arrays.copyOf(prefix, i + 1);
				end[i]++;
				return end;
			}
		}
		return null;
	}

	/** Removes all entries of the store. */
	public static void clearStore(IStore store) throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Returns all keys of the store that start with the prefix. */
	public static List<byte[]> listKeysStartingWith(byte[] prefix, IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(prefix, new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns all keys of the store. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		return listKeysStartingWith(new byte[0], store);
	}

	/** Returns all keys of the store as strings. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(new byte[0], new StringKeyCollectingCallback(keys));
		return keys;
	}

	/** Returns all keys of the store as strings, with their values. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		PairList<String, byte[]> result = new PairList<>();
		store.scan(new byte[0], (key, value) -> result.add(new String(key, StandardCharsets.UTF_8), value));
		return result;
	}

	/** Returns the number of keys in the store. */
	public static int keyCount(IStore store) throws StorageException {
		int[] count = new int[1];
		store.scanKeys(new byte[0], (key, value) -> count[0]++);
		return count[0];
	}

	/** Copies all entries of the source store into the target store. */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		source.scan(new byte[0], (key, value) -> entries.add(key, value));
		for (int start = 0; start < entries.size(); start += COPY_BATCH_SIZE) {
			target.put(entries.subList(start, Math.min(start + COPY_BATCH_SIZE, entries.size())));
		}
	}
}

package org.solmerio.engine.persistence.store.tsdb.block.debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.BlockInnerNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockLeafNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockNodeBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Record of a single debug print.
 */
class TsdbDebugEvent {

	/** The message. */
	private final String message;

	/** The stack trace. */
	private final String stackTrace;

	/** The thread which logged the call. */
	private final long threadId;

	/** The time of the event. */
	private final long nanoTime;

	/** The (main) address of the event (may be 0). */
	private final long address;

	/** The secondary address (may be 0). */
	private final long secondaryAddress;

	/** The data (may be null if not set). */
	private final byte[] data;

	/** Constructor. */
	public TsdbDebugEvent(String message, String stackTrace, long threadId, long nanoTime, long address, long secondaryAddress, byte[] data) {
		// Fields are stored as given. A null data array and an empty one both mean no block
		// content when written and when printed.
		this.message = message;
		this.stackTrace = stackTrace;
		this.threadId = threadId;
		this.nanoTime = nanoTime;
		this.address = address;
		this.secondaryAddress = secondaryAddress;
		this.data = data;
	}

	/** Writes the event to the provided stream. */
	public void writeTo(DataOutputStream outputStream) throws IOException {
		// The field order must match read() exactly. The stream has no tags or record boundaries,
		// so any reordering misreads every later record.
		outputStream.writeUTF(message);
		// A null stack trace is written as an empty string, so read() returns "" rather than null;
		// printTo treats both as absent.
		outputStream.writeUTF(StringUtils.emptyIfNull(stackTrace));
		outputStream.writeLong(threadId);
		outputStream.writeLong(nanoTime);
		outputStream.writeLong(address);
		outputStream.writeLong(secondaryAddress);

		// Null data and an empty array both encode as length 0, and read() turns either back into
		// null.
		if (data == null) {
			outputStream.writeInt(0);
		} else {
			outputStream.writeInt(data.length);
			outputStream.write(data);
		}
	}

	/** Reads the next event from the provided {@link DataInputStream}. */
	public static TsdbDebugEvent read(DataInputStream inputStream) throws IOException {
		// Even a record with empty strings and no data takes 40 bytes: two 2-byte string lengths,
		// four 8-byte longs and one 4-byte int.
		if (inputStream.available() < 40) {
			// (Rather hacky) end of file
			return null;
		}

		String message = inputStream.readUTF();
		String stackTrace = inputStream.readUTF();
		long threadId = inputStream.readLong();
		long nanoTime = inputStream.readLong();
		long address = inputStream.readLong();
		long secondaryAddress = inputStream.readLong();

		int dataLength = inputStream.readInt();
		byte[] data = null;
		// A zero length yields null data, mirroring writeTo.
		if (dataLength > 0) {
			data = new byte[dataLength];
			inputStream.read(data);
		}

		return new TsdbDebugEvent(message, stackTrace, threadId, nanoTime, address, secondaryAddress, data);
	}

	/** Outputs this event to the provided {@link PrintWriter}. */
	public void printTo(PrintWriter writer, boolean includeData) {
		// Format: "nanoTime: message: addr(raw) -> secondary(raw) (Thread: id)". The secondary
		// part appears only when it is non-zero.
		writer.print(nanoTime + ": " + message + ": ");
		printAddress(address, writer);
		if (secondaryAddress != 0) {
			writer.print(" -> ");
			printAddress(secondaryAddress, writer);
		}
		writer.println(" (Thread: " + threadId + ")");

		// The stack trace and block contents are printed only in detailed mode.
		if (includeData && !StringUtils.isEmpty(stackTrace)) {
			writer.println(stackTrace);
		}

		if (includeData && data != null && data.length > 0) {
			printData(writer, data);
		}
	}

	/** Pretty prints the provided address. */
	private static void printAddress(long address, PrintWriter writer) {
		writer.print(BlockAddressUtils.toString(address) + "(" + address + ")");
	}

	/** Outputs specific information about the provided data (inner or leaf node). */
	private static void printData(PrintWriter writer, byte[] data) {
		// The data is read as a serialized tree node, so this is only meaningful for events logged
		// with block content.
		BlockNodeBase node = BlockNodeBase.wrap(new ByteArraySlice(data));
		if (node.isInnerNode()) {
			writer.println("  inner node of key size " + node.getKeyCount() + " (store: " + node.getStoreId() + ")");
			BlockInnerNode innerNode = (BlockInnerNode) node;
			List<Long> childPointers = innerNode.getAllChildPointers();
			writer.print("   -> ");
			// An inner node with k keys has k+1 child pointers. Pointer 0 precedes the first key
			// and pointer i+1 follows key i.
			printAddress(childPointers.get(0), writer);
			writer.println();
			for (int i = 0; i < node.getKeyCount(); i++) {
				writer.print("  " + stringify(node.getKey(i).toSlice()) + " -> ");
				printAddress(childPointers.get(i + 1), writer);
				writer.println();
			}
		} else {
			writer.println("  leaf node of key size " + node.getKeyCount() + " (store: " + node.getStoreId() + ")");
			BlockLeafNode leafNode = (BlockLeafNode) node;
			leafNode.getAllKeysValues().forEach((key, value) -> {
				writer.println("  " + stringify(key.toSlice()) + " -> " + stringify(value));
			});
		}
	}

	/** Stringifies the data for output. */
	private static String stringify(ByteArraySlice keyOrValue) {
		// Only the length is printed; a 12-byte key shows as "VAL12".
		return "VAL" + keyOrValue.getLength();
	}

	/**
	 * Tests if this contains one of the provided addresses, either as main address,
	 * or as child pointer.
	 */
	public boolean containsAddress(Set<Long> addresses) {
		// The cheap address checks come first; the node data is parsed only if they fail and data
		// is present.
		if (addresses.contains(address) || addresses.contains(secondaryAddress)) {
			return true;
		}
		if (data == null || data.length == 0) {
			return false;
		}
		for (long pointer : getChildPointers()) {
			if (addresses.contains(pointer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the child pointers of this event's inner node data, or as empty list
	 * if not applicable.
	 */
	public List<Long> getChildPointers() {
		// Expects data to be set; containsAddress checks this before calling.
		BlockNodeBase node = BlockNodeBase.wrap(new ByteArraySlice(data));
		if (node.isInnerNode()) {
			return ((BlockInnerNode) node).getAllChildPointers();
		}
		return Collections.emptyList();
	}

	/** Returns address. */
	public long getAddress() {
		return address;
	}

	/** Returns secondary address. */
	public long getSecondaryAddress() {
		return secondaryAddress;
	}

	/** Returns threadId. */
	public long getThreadId() {
		return threadId;
	}

	/** Returns message. */
	public String getMessage() {
		return message;
	}

	/** Returns nanoTime. */
	public long getNanoTime() {
		return nanoTime;
	}

	/** Returns data. */
	public byte[] getData() {
		return data;
	}
}

package org.solmerio.engine.persistence.store.branched;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Information about a commit of a branched store, as stored with the commit. */
public class BranchCommitInfo implements IBranchCommitInfo {

	/** The name of the commit. */
	private final byte[] commitName;

	/** The name of the parent commit or <code>null</code>. */
	private final byte[] parentCommitName;

	/** The name of the second parent of a merge commit or <code>null</code>. Recorded only; reads follow the parent. */
	private final byte[] mergeParentCommitName;

	/** The depth, counting from 1 at the root. */
	private final int depth;

	/** The status. */
	private final ECommitStatus status;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName, byte[] parentCommitName, byte[] mergeParentCommitName, int depth,
			ECommitStatus status) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.mergeParentCommitName = mergeParentCommitName;
		this.depth = depth;
		this.status = status;
	}

	@Override
	public byte[] getCommitName() {
		return commitName;
	}

	@Override
	public byte[] getParentCommitName() {
		return parentCommitName;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public ECommitStatus getStatus() {
		return status;
	}

	@Override
	public String getBranchName() {
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName).getFirst();
	}

	@Override
	public long getTimestamp() {
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName).getSecond();
	}

	@Override
	public BranchCommitInfo cloneWithNewStatus(ECommitStatus status) {
		return new BranchCommitInfo(commitName, parentCommitName, mergeParentCommitName, depth, status);
	}

	/** Serializes the info for storing it. */
	/* package */ static byte[] serialize(IBranchCommitInfo info) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeByte(info.getStatus().ordinal());
			out.writeInt(info.getDepth());
			writeName(info.getCommitName(), out);
			writeName(info.getParentCommitName(), out);
			byte[] mergeParentCommitName = null;
			if (info instanceof BranchCommitInfo branchCommitInfo) {
				mergeParentCommitName = branchCommitInfo.mergeParentCommitName;
			}
			writeName(mergeParentCommitName, out);
		} catch (IOException e) {
			throw new AssertionError("Writing to memory can not fail", e);
		}
		return bytes.toByteArray();
	}

	/** Reads an info written by {@link #serialize(IBranchCommitInfo)}. */
	/* package */ static BranchCommitInfo deserialize(byte[] value) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			ECommitStatus status = ECommitStatus.values()[in.readByte()];
			int depth = in.readInt();
			return new BranchCommitInfo(readName(in), readName(in), readName(in), depth, status);
		} catch (IOException | ArrayIndexOutOfBoundsException e) {
			throw new StorageException("Invalid commit info: " + e.getMessage(), e);
		}
	}

	/** Writes a commit name that may be <code>null</code>. */
	private static void writeName(byte[] name, DataOutputStream out) throws IOException {
		if (name == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(name.length);
		out.write(name);
	}

	/** Reads a name written by {@link #writeName(byte[], DataOutputStream)}. */
	private static byte[] readName(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] name = new byte[length];
		in.readFully(name);
		return name;
	}

	@Override
	public String toString() {
		Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName);
		return branchAndTimestamp.getFirst() + "@" + branchAndTimestamp.getSecond() + " (" + status + ", depth "
				+ depth + ")";
	}
}

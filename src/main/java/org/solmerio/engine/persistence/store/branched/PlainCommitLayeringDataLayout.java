package org.solmerio.engine.persistence.store.branched;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Layout of the keys of a branched store: commit infos under <code>c</code> + commit name, the entries written in a
 * commit under <code>l</code> + commit name + key, deduplicated values under <code>d</code> + hash (see
 * {@link BranchCommitReadingStore#DATA_KEY_PREFIX}) and the head commit of each branch under <code>h</code> + branch
 * name. Commit names are prefix-free, so the entries of one commit are exactly the keys starting with its prefix.
 */
public class PlainCommitLayeringDataLayout {

	/** Prefix of the commit info keys. */
	/* package */ static final byte COMMIT_INFO_PREFIX = 'c';

	/** Prefix of the head pointer keys. */
	private static final byte HEAD_PREFIX = 'h';

	/** Prefix of the entries written in commits. */
	private static final byte LAYER_PREFIX = 'l';

	/** Returns the key of the info of the commit. */
	public byte[] createCommitInfoKey(byte[] commitName) {
		return prepend(COMMIT_INFO_PREFIX, commitName);
	}

	/** Returns the commit name contained in a key created by {@link #createCommitInfoKey(byte[])}. */
	public byte[] extractCommitNameFromCommitInfoKey(byte[] commitInfoKey) {
		return Arrays.copyOfRange(commitInfoKey, 1, commitInfoKey.length);
	}

	/** Returns the prefix of the commit info keys of all commits of the branch. */
	public byte[] createCommitInfoKeyPrefix(String branchName) {
		byte[] name = BranchCommitInfoBasedBranchingLayerBase.createCommitName(branchName, 0);
		return createCommitInfoKey(Arrays.copyOf(name, name.length - Long.BYTES));
	}

	/** Returns the prefix of all entries written in the commit. */
	public byte[] createLayerPrefix(byte[] commitName) {
		return prepend(LAYER_PREFIX, commitName);
	}

	/** Returns the key of the head pointer of the branch. */
	public byte[] createHeadKey(String branchName) {
		return prepend(HEAD_PREFIX, branchName.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the prefix of all head pointer keys. */
	public byte[] getHeadKeyPrefix() {
		return new byte[] { HEAD_PREFIX };
	}

	/** Returns the prefix of all layer entries. */
	public byte[] getLayerKeyPrefix() {
		return new byte[] { LAYER_PREFIX };
	}

	/** Returns the bytes with the prefix byte in front. */
	/* package */ static byte[] prepend(byte prefix, byte[] bytes) {
		byte[] result = new byte[bytes.length + 1];
		result[0] = prefix;
		System.arraycopy(bytes, 0, result, 1, bytes.length);
		return result;
	}
}

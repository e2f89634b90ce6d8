package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Reference to a commit: a branch and a timestamp (milliseconds since the epoch). The branch is
 * null for unbranched commits. The timestamp {@link Long#MAX_VALUE} stands for the latest commit
 * (head) on the branch. In JSON, properties of subclasses are ignored when reading a plain
 * descriptor.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitDescriptor implements Comparable<CommitDescriptor>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Separates branch and timestamp in store keys. Neither part's UTF-8 form contains it. */
	public static final byte[] SEPARATOR = { 0 };

	/** Timestamp of the latest commit on a branch. */
	public static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** Separates branch and timestamp in the string representation. */
	private static final char STRING_SEPARATOR = '@';

	/** Separates branch and timestamp in the service call format. */
	private static final char SERVICE_CALL_SEPARATOR = ':';

	/** Name of the head timestamp in the service call format. */
	private static final String HEAD = "HEAD";

	/** Number of digits of the zero-padded timestamp in keys, so that keys sort by time. */
	private static final int TIMESTAMP_KEY_DIGITS = 19;

	/** Orders by branch (unbranched first), then by timestamp. */
	private static final Comparator<CommitDescriptor> COMPARATOR = Comparator
			.comparing(CommitDescriptor::getBranchName, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparingLong(CommitDescriptor::getTimestamp);

	/** The branch name, null for unbranched commits. */
	@JsonProperty("branchName")
	private final String branchName;

	/** The timestamp. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName, @JsonProperty("timestamp") long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Copy constructor. */
	public CommitDescriptor(CommitDescriptor other) {
		this(other.branchName, other.timestamp);
	}

	/** Creates a descriptor without branch. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(null, timestamp);
	}

	/** Creates a descriptor for the latest commit on the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, HEAD_TIMESTAMP);
	}

	/** @see #branchName */
	public String getBranchName() {
		return branchName;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this descriptor refers to the latest commit of its branch. */
	@JsonIgnore
	public boolean isHeadCommit() {
		return timestamp == HEAD_TIMESTAMP;
	}

	/**
	 * Returns the commit in the format of the services' commit parameter, i.e.
	 * <code>branch:timestamp</code> or <code>branch:HEAD</code>; without branch just the
	 * timestamp.
	 */
	public String toServiceCallFormat() {
		String time = isHeadCommit() ? HEAD : Long.toString(timestamp);
		if (branchName == null) {
			return time;
		}
		return branchName + SERVICE_CALL_SEPARATOR + time;
	}

	/** Returns {@link #toServiceCallFormat()} encoded for use as a URL query parameter. */
	public String toEncodedQueryParam() {
		return URLEncoder.encode(toServiceCallFormat(), StandardCharsets.UTF_8);
	}

	/** Inverse of {@link #toServiceCallFormat()}. */
	public static CommitDescriptor fromServiceCallFormat(String serviceCallFormat) {
		int separatorIndex = serviceCallFormat.lastIndexOf(SERVICE_CALL_SEPARATOR);
		String branch = null;
		String time = serviceCallFormat;
		if (separatorIndex >= 0) {
			branch = serviceCallFormat.substring(0, separatorIndex);
			time = serviceCallFormat.substring(separatorIndex + 1);
		}
		long timestamp = HEAD.equals(time) ? HEAD_TIMESTAMP : Long.parseLong(time);
		return new CommitDescriptor(branch, timestamp);
	}

	/** Returns a descriptor on the same branch one millisecond later; the head stays the head. */
	public CommitDescriptor cloneWithIncrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp == HEAD_TIMESTAMP ? timestamp : timestamp + 1);
	}

	/** Returns a descriptor on the same branch one millisecond earlier. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp - 1);
	}

	/**
	 * Returns the key of this commit for stores: the UTF-8 branch name, {@link #SEPARATOR} and
	 * the zero-padded timestamp. Keys of one branch sort by time.
	 */
	public byte[] toBranchTimestampKey() {
		return toBranchTimestampKeyWithSeparator();
	}

	/**
	 * Returns the key of this commit in which branch and timestamp are separated by
	 * {@link #SEPARATOR}, so that the keys of a branch share the prefix of branch name and separator.
	 */
	public byte[] toBranchTimestampKeyWithSeparator() {
		byte[] branch = Objects.toString(branchName, "").getBytes(StandardCharsets.UTF_8);
		byte[] time = formatKeyTimestamp(timestamp).getBytes(StandardCharsets.UTF_8);
		byte[] key = new byte[branch.length + SEPARATOR.length + time.length];
		System.arraycopy(branch, 0, key, 0, branch.length);
		System.arraycopy(SEPARATOR, 0, key, branch.length, SEPARATOR.length);
		System.arraycopy(time, 0, key, branch.length + SEPARATOR.length, time.length);
		return key;
	}

	/** Formats the timestamp for keys; non-negative values are zero-padded. */
	private static String formatKeyTimestamp(long timestamp) {
		if (timestamp < 0) {
			return Long.toString(timestamp);
		}
		return String.format("%0" + TIMESTAMP_KEY_DIGITS + "d", timestamp);
	}

	/** Inverse of {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		return fromBranchTimestampKeyWithSeparator(key);
	}

	/** Inverse of {@link #toBranchTimestampKeyWithSeparator()}. */
	public static CommitDescriptor fromBranchTimestampKeyWithSeparator(byte[] key) {
		int separatorIndex = lastIndexOfSeparator(key);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException("Key contains no commit separator: " + Arrays.toString(key));
		}
		String branch = new String(key, 0, separatorIndex, StandardCharsets.UTF_8);
		String time = new String(key, separatorIndex + SEPARATOR.length, key.length - separatorIndex - SEPARATOR.length,
				StandardCharsets.UTF_8);
		return new CommitDescriptor(branch.isEmpty() ? null : branch, Long.parseLong(time));
	}

	/** Returns the last index of {@link #SEPARATOR} in the key or -1. */
	private static int lastIndexOfSeparator(byte[] key) {
		for (int i = key.length - SEPARATOR.length; i >= 0; i--) {
			if (Arrays.equals(key, i, i + SEPARATOR.length, SEPARATOR, 0, SEPARATOR.length)) {
				return i;
			}
		}
		return -1;
	}

	/** Inverse of {@link #toString()}: <code>branch@timestamp</code> or just the timestamp. */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		int separatorIndex = representation.lastIndexOf(STRING_SEPARATOR);
		if (separatorIndex < 0) {
			return createUnbranchedDescriptor(Long.parseLong(representation));
		}
		return new CommitDescriptor(representation.substring(0, separatorIndex),
				Long.parseLong(representation.substring(separatorIndex + 1)));
	}

	/** Returns the JSON form of this descriptor. */
	public String toJson() {
		return JsonUtils.serializeToJSON(this);
	}

	/** Reads a descriptor from its JSON form (see {@link #toJson()}). */
	public static CommitDescriptor fromJson(String json) throws SolmeRioException {
		return JsonUtils.deserializeFromJson(json, CommitDescriptor.class);
	}

	/** Orders by branch name (unbranched first), then by timestamp. */
	@Override
	public int compareTo(CommitDescriptor other) {
		return COMPARATOR.compare(this, other);
	}

	/** Descriptors are equal if branch and timestamp are, whatever their class. */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof CommitDescriptor otherCommit && timestamp == otherCommit.timestamp
				&& Objects.equals(branchName, otherCommit.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns <code>branch@timestamp</code>, or only the timestamp for unbranched commits. */
	@Override
	public String toString() {
		if (branchName == null) {
			return Long.toString(timestamp);
		}
		return branchName + STRING_SEPARATOR + timestamp;
	}
}

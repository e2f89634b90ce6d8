package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class provides the information parsed from the name of a directory containing a
 * full copy of the source code in one version. This directory has to have a certain
 * naming schema in order for the
 * {@link MultiVersionFileSystemChangeRetriever} and {@link MultiVersionFileSystemContentUpdater}
 * to work.
 */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

	/**
	 * Allowed pattern for a revision entry in a directory name. A single revision is
	 * either a pure timestamp, or consists additionally of a branch name followed
	 * by one of '_', ':' or '.'.
	 */
	private static final Pattern SINGLE_REVISION_PATTERN = Pattern.compile("(?:([-a-zA-Z0-9#]+)[_:.])?(\\d+)");

	/** Allowed pattern for a revision directory name. */
	private static final Pattern REVISION_DIRECTORY_PATTERN = Pattern
			.compile(SINGLE_REVISION_PATTERN.toString() + "(_" + SINGLE_REVISION_PATTERN + ")*");

	/** At this path the source code for the revision can be found. */
	private final String directoryName;

	/**
	 * Optional custom commit message (may be null). It is appended to the revision
	 * in the commit message.
	 */
	private final String customCommitMessage;

	/** Name of the branch for this revision. */
	private final String branchName;

	/** Time stamp of this revision. */
	private final long timestamp;

	/**
	 * A {@link PairList} containing the branch name and the timestamp for all
	 * additional parent commits (merge commits).
	 */
	private final PairList<String, Long> additionalParentCommits = new PairList<>();

	/** Constructor. */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName) throws RepositoryException {
		this(directoryName, defaultBranchName, null);
	}

	/** Constructor. */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName, String customCommitMessage)
			throws RepositoryException {
		this.directoryName = directoryName;
		this.customCommitMessage = customCommitMessage;

		// The whole name must match first. The find loop below would otherwise skip text between
		// revisions. Example: "release_1700_main.1600" passes.
		if (!REVISION_DIRECTORY_PATTERN.matcher(directoryName).matches()) {
			throw new RepositoryException("Invalid revision directory: " + directoryName + "! Must match "
					+ REVISION_DIRECTORY_PATTERN.pattern());
		}

		// Because of the full match, the first find succeeds at the start of the name and yields
		// this commit's own branch and timestamp. Branch names may contain digits, so "1700_1600"
		// is read as branch "1700" with timestamp 1600, not as two revisions.
		Matcher matcher = SINGLE_REVISION_PATTERN.matcher(directoryName);
		matcher.find();
		branchName = extractBranchName(matcher, defaultBranchName);
		timestamp = extractTimestamp(matcher);

		// Each further match becomes one parent, in the order it appears in the name.
		// "release_1700_main.1600" gives parent ("main", 1600).
		while (matcher.find()) {
			additionalParentCommits.add(extractBranchName(matcher, defaultBranchName), extractTimestamp(matcher));
		}
	}

	/**
	 * Extract the branch name from a regex match. If no branch name was found, the
	 * default branch name is used.
	 */
	private static String extractBranchName(Matcher matcher, String defaultBranchName) {
		// Group 1 is null when the optional branch part did not take part in the match, as for a
		// bare "1700".
		String branchPart = matcher.group(1);
		if (branchPart == null) {
			return defaultBranchName;
		}
		return branchPart;
	}

	/** Extract the timestamp from a regex match. */
	private static Long extractTimestamp(Matcher matcher) {
		// A digit run beyond the long range makes parseLong throw NumberFormatException, which is
		// not wrapped in RepositoryException.
		return Long.parseLong(matcher.group(2));
	}

	/** Getter. */
	public String getDirectoryName() {
		return directoryName;
	}

	/** Getter. */
	public String getBranchName() {
		return branchName;
	}

	/** Getter. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Getter. */
	public PairList<String, Long> getAdditionalParentCommits() {
		return additionalParentCommits;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MultiVersionFileSystemCommit other) {
		// This orders by timestamp only. Commits on different branches with equal timestamps
		// compare as 0, although equals tells them apart.
		return Long.compare(getTimestamp(), other.getTimestamp());
	}

	/** Returns the commit message for this commit. */
	public String getCommitMessage() {
		String commitMessage = getRevision();
		if (customCommitMessage != null) {
			commitMessage += " " + customCommitMessage;
		}
		return commitMessage;
	}

	/** Returns the revision ID for this commit. */
	public String getRevision() {
		// The separator is always ':', whatever the directory used. "main_1700" and "main.1700"
		// both give "main:1700".
		return branchName + ":" + timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The parent list is appended in its own string form directly after the message, with no
		// separator.
		return getCommitMessage() + additionalParentCommits;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MultiVersionFileSystemCommit)) {
			return false;
		}
		MultiVersionFileSystemCommit other = (MultiVersionFileSystemCommit) obj;
		// Directory name, custom message and parents are ignored. Names differing only in
		// separator or parents are equal.
		return branchName.equals(other.branchName) && timestamp == other.timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Converts the commit to a {@link CommitDescriptor}. */
	public CommitDescriptor toCommitDescriptor() {
		return new CommitDescriptor(branchName, timestamp);
	}
}

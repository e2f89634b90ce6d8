package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A pair of the first and the last commit for a respective repository */
@IndexValueClass
public class FirstLastCommit implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** First commit, i.e., oldest timestamp */
	public final CommitDescriptor firstCommit;

	/** Last commit in output, i.e., newest timestamp */
	public final CommitDescriptor lastCommit;

	/** Constructor */
	public FirstLastCommit(@NonNull CommitDescriptor firstCommit, @NonNull CommitDescriptor lastCommit) {

		// Requires the first timestamp to be at most the last; equal timestamps are allowed.
		CCSMAssert.isTrue(firstCommit.getTimestamp() <= lastCommit.getTimestamp(), "First commit cannot be older than last commit");

		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	/** Extract first & last commit out of a commit list */
	public static FirstLastCommit extractFromList(Collection<CommitDescriptor> commits) {
		// An empty input yields null rather than an instance, so callers must check.
		if (commits.isEmpty()) {
			return null;
		}

		// First and last come from CommitDescriptor's natural ordering, and commits that compare
		// equal collapse. The constructor check fails if that ordering disagrees with the
		// timestamps.
		SortedSet<CommitDescriptor> sortedCommits = new TreeSet<>(commits);
		return new FirstLastCommit(sortedCommits.first(), sortedCommits.last());
	}

	/** hashCode implementation */
	@Override
	public int hashCode() {
		// Both commits take part, consistent with equals.
		return Objects.hash(firstCommit, lastCommit);
	}

	/** equals implementation */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FirstLastCommit)) {
			return false;
		}
		FirstLastCommit other = (FirstLastCommit) obj;
		return Objects.equals(firstCommit, other.firstCommit) && Objects.equals(lastCommit, other.lastCommit);
	}

	/** toString implementation */
	@Override
	public String toString() {
		return "[FirstLastCommit] First: " + firstCommit.toString() + ", last: " + lastCommit.toString();
	}
}

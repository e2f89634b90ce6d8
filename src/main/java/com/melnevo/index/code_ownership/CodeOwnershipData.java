package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The users who changed a file: the authors of its commits and those who merged changes into it, each with the
 * timestamp of their latest such commit.
 */
@IndexValueClass
public class CodeOwnershipData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Latest commit timestamp by author of a (non-merge) commit. */
	private final Map<String, Long> committers = new HashMap<>();

	/** Latest merge commit timestamp by author of a merge commit. */
	private final Map<String, Long> mergers = new HashMap<>();

	/** Drops the authors whose latest commit lies before the timestamp. */
	public void removeAuthorsCommittedBefore(long timestamp) {
		committers.values().removeIf(latest -> latest < timestamp);
		mergers.values().removeIf(latest -> latest < timestamp);
	}

	/** Returns the authors of non-merge commits (a new set). */
	public Set<String> getCommitters() {
		return new HashSet<>(committers.keySet());
	}

	/** Returns the authors of all commits, merges included (a new set). */
	public Set<String> getCommittersAndMergers() {
		Set<String> result = getCommitters();
		result.addAll(mergers.keySet());
		return result;
	}
}

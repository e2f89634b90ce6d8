package com.melnevo.index.repository.git.labeling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit of a Git repository as the debug dump describes it: its name, message and time, its parents (by name)
 * and the branch it is labeled with in the commit tree. Nodes are ordered by commit time, then by name.
 */
public class TestCommitGraphNode implements Comparable<TestCommitGraphNode> {

	/** Orders by commit time, then by name. */
	private static final Comparator<TestCommitGraphNode> ORDER = Comparator
			.comparingInt((TestCommitGraphNode node) -> node.commitTime).thenComparing(node -> node.name);

	/** The commit's name (SHA-1). */
	@JsonProperty("name")
	private final String name;

	/** The full commit message. */
	@JsonProperty("message")
	private final String message;

	/** The commit time in seconds since 1970. */
	@JsonProperty("commitTime")
	private final int commitTime;

	/** The names of the parents that are part of the graph. */
	@JsonProperty("parents")
	private final List<String> parents = new ArrayList<>();

	/** The branch of the commit in the commit tree (null if it is not part of it). */
	@JsonProperty("branchName")
	private @Nullable String branchName;

	/** Constructor. */
	public TestCommitGraphNode(String name, String message, int commitTime) {
		this.name = name;
		this.message = message;
		this.commitTime = commitTime;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** Adds a parent. */
	public void addParent(TestCommitGraphNode parent) {
		parents.add(parent.name);
	}

	/** @see #branchName */
	public void setBranchName(@Nullable String branchName) {
		this.branchName = branchName;
	}

	@Override
	public int compareTo(TestCommitGraphNode other) {
		return ORDER.compare(this, other);
	}
}

package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * The branches of one or more projects: live, deleted and anonymous branches.
 */
public class BranchesInfo implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The live branches. */
	@JsonProperty("liveBranches")
	private final List<String> liveBranches = new ArrayList<>();

	/** The deleted branches. */
	@JsonProperty("deletedBranches")
	private final List<String> deletedBranches = new ArrayList<>();

	/** The anonymous branches. */
	@JsonProperty("anonymousBranches")
	private final List<String> anonymousBranches = new ArrayList<>();

	/** Adds live branches. */
	public void addLiveBranches(Collection<String> branches) {
		liveBranches.addAll(branches);
	}

	/** Adds deleted branches. */
	public void addDeletedBranches(Collection<String> branches) {
		deletedBranches.addAll(branches);
	}

	/** Adds anonymous branches. */
	public void addAnonymousBranches(Collection<String> branches) {
		anonymousBranches.addAll(branches);
	}

	/** @see #liveBranches */
	public List<String> getLiveBranches() {
		return liveBranches;
	}

	/** @see #deletedBranches */
	public List<String> getDeletedBranches() {
		return deletedBranches;
	}

	/** @see #anonymousBranches */
	public List<String> getAnonymousBranches() {
		return anonymousBranches;
	}

	/** Returns the number of all branches. */
	public int getCurrentBranchesCount() {
		return liveBranches.size() + deletedBranches.size() + anonymousBranches.size();
	}

	/** Sorts each list of branches, numbers aware (e.g. "release-2" before "release-10"). */
	public void sortBranches() {
		liveBranches.sort(NumbersAwareStringComparator.INSTANCE);
		deletedBranches.sort(NumbersAwareStringComparator.INSTANCE);
		anonymousBranches.sort(NumbersAwareStringComparator.INSTANCE);
	}
}

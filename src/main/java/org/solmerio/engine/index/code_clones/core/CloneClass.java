package org.solmerio.engine.index.code_clones.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A set of clones of the same normalized content. Two clone classes are equal
 * if they hold the same clones.
 */
public class CloneClass {

	/** The clones. */
	private final List<Clone> clones = new ArrayList<>();

	/** The normalized length of the clones in units. */
	private final int normalizedLength;

	/** Constructor. */
	public CloneClass(int normalizedLength) {
		this.normalizedLength = normalizedLength;
	}

	/** Returns the normalized length in units. */
	public int getNormalizedLength() {
		return normalizedLength;
	}

	/** Adds a clone unless an equal one is already contained. */
	public void add(Clone clone) {
		if (!clones.contains(clone)) {
			clones.add(clone);
			clone.setCloneClass(this);
		}
	}

	/** Removes the given clone. */
	public void remove(Clone clone) {
		clones.remove(clone);
	}

	/** Returns the clones. */
	public UnmodifiableList<Clone> getClones() {
		return CollectionUtils.asUnmodifiable(clones);
	}

	/** Returns the number of clones. */
	public int size() {
		return clones.size();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CloneClass cloneClass && new HashSet<>(clones).equals(new HashSet<>(cloneClass.clones));
	}

	@Override
	public int hashCode() {
		return new HashSet<>(clones).hashCode();
	}

	@Override
	public String toString() {
		return "CloneClass" + clones;
	}
}

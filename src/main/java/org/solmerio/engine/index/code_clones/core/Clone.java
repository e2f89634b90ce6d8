package org.solmerio.engine.index.code_clones.core;

import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * One instance of a clone class: a region of an element, given in units and in
 * raw text coordinates. Two clones are equal if they cover the same units of
 * the same element.
 */
public class Clone {

	/** The location of the clone. */
	private final TextRegionLocation location;

	/** Index of the first unit of the clone in its element. */
	private final int startUnitIndexInElement;

	/** The length of the clone in units. */
	private final int lengthInUnits;

	/** The number of units that differ from the other clones of the class. */
	private final int gaps;

	/** The clone class this clone belongs to (set when added to a class). */
	private CloneClass cloneClass;

	/** Constructor. */
	public Clone(TextRegionLocation location, int startUnitIndexInElement, int lengthInUnits, int gaps) {
		this.location = location;
		this.startUnitIndexInElement = startUnitIndexInElement;
		this.lengthInUnits = lengthInUnits;
		this.gaps = gaps;
	}

	/** Returns the uniform path of the element of the clone. */
	public String getUniformPath() {
		return location.getUniformPath();
	}

	/** Returns the location. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Returns the index of the first unit in the element. */
	public int getStartUnitIndexInElement() {
		return startUnitIndexInElement;
	}

	/** Returns the length in units. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Returns the index of the last unit in the element. */
	public int getLastUnitIndexInElement() {
		return startUnitIndexInElement + lengthInUnits - 1;
	}

	/** Returns the number of gaps. */
	public int gapCount() {
		return gaps;
	}

	/** Returns the clone class. */
	public CloneClass getCloneClass() {
		return cloneClass;
	}

	/** Sets the clone class. */
	/* package */ void setCloneClass(CloneClass cloneClass) {
		this.cloneClass = cloneClass;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Clone clone)) {
			return false;
		}
		return startUnitIndexInElement == clone.startUnitIndexInElement && lengthInUnits == clone.lengthInUnits
				&& getUniformPath().equals(clone.getUniformPath());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getUniformPath(), startUnitIndexInElement, lengthInUnits);
	}

	@Override
	public String toString() {
		return getUniformPath() + ":" + location.getRawStartLine() + "-" + location.getRawEndLine() + " ("
				+ lengthInUnits + " units)";
	}
}

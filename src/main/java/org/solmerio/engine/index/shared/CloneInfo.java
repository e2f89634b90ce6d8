package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Info about a clone.
 */
@IndexValueClass
public class CloneInfo implements Serializable, Comparable<CloneInfo> {

	/** Version for Java serialization. */
	private static final long serialVersionUID = 1;

	/** Serialization name for {@link #uniformPath}. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Serialization name for {@link #startLine}. */
	private static final String START_LINE_PROPERTY = "startLine";

	/** Serialization name for {@link #endLine}. */
	private static final String END_LINE_PROPERTY = "endLine";

	/** Serialization name for {@link #lengthInUnits}. */
	private static final String LENGTH_IN_UNITS_PROPERTY = "lengthInUnits";

	/** Serialization name for {@link #cloneClassId}. */
	private static final String CLONE_CLASS_ID_PROPERTY = "cloneClassId";

	/** The path of the file that contains the clone. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** The (1-based) start line of the clone. */
	@JsonProperty(START_LINE_PROPERTY)
	private final int startLine;

	/** The (1-based) end line of the clone. */
	@JsonProperty(END_LINE_PROPERTY)
	private final int endLine;

	/** The length in units of the clone. */
	@JsonProperty(LENGTH_IN_UNITS_PROPERTY)
	private final int lengthInUnits;

	/** The ID identifying the class of the clone */
	@JsonProperty(CLONE_CLASS_ID_PROPERTY)
	private final String cloneClassId;

	/** Constructor. */
	@JsonCreator
	public CloneInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(START_LINE_PROPERTY) int startLine,
			@JsonProperty(END_LINE_PROPERTY) int endLine,
			@JsonProperty(LENGTH_IN_UNITS_PROPERTY) int lengthInUnits,
			@JsonProperty(CLONE_CLASS_ID_PROPERTY) String cloneClassId) {
		// Values are stored unchecked; a null path or clone class ID is accepted here but makes
		// hashCode and equals throw later.
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.lengthInUnits = lengthInUnits;
		this.cloneClassId = cloneClassId;
	}

	/** Get {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Get {@link #startLine}. */
	public int getStartLine() {
		return startLine;
	}

	/** Get {@link #endLine}. */
	public int getEndLine() {
		return endLine;
	}

	/** Get {@link #lengthInUnits}. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Get {@link #cloneClassId}. */
	public String getCloneClassId() {
		return cloneClassId;
	}

	@Override
	public String toString() {
		// Format is path:startLine:endLine:cloneClassId, e.g. "a/B.java:10:25:" followed by the
		// class ID; lengthInUnits is not included.
		return uniformPath + ":" + startLine + ":" + endLine + ":" + cloneClassId;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal instances hash alike; lengthInUnits is
		// left out of both.
		return uniformPath.hashCode() + 13 * startLine + 53 * endLine + 97 * cloneClassId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CloneInfo) {
			CloneInfo other = (CloneInfo) obj;
			return uniformPath.equals(other.uniformPath) && cloneClassId.equals(other.cloneClassId)
					&& startLine == other.startLine && endLine == other.endLine;
		}
		return false;
	}

	@Override
	public int compareTo(CloneInfo other) {
		// Orders by path, then start line, then length in units. End line and clone class ID are
		// not compared, so two instances that equals tells apart can still compare as 0.
		int cmp = uniformPath.compareTo(other.uniformPath);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.compare(startLine, other.startLine);
		if (cmp != 0) {
			return cmp;
		}
		return Integer.compare(lengthInUnits, other.lengthInUnits);
	}
}

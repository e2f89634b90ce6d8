package org.solmerio.engine.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A reference to an issue or specification item found in the text of an element (e.g. an issue key in a code
 * comment). The offsets refer to the unfiltered text of the element; the end offset is exclusive.
 */
@ExportToTypeScript
public class IssueReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ID_PROPERTY = "id";
	private static final String TYPE_PROPERTY = "type";
	private static final String START_OFFSET_PROPERTY = "startOffset";
	private static final String END_OFFSET_PROPERTY = "endOffset";

	/** The ID of the referenced issue or specification item. */
	@JsonProperty(ID_PROPERTY)
	private final MelnevoIssueId id;

	/** Whether the reference points to an issue or a specification item. */
	@JsonProperty(TYPE_PROPERTY)
	private final EIssueReferenceType type;

	/** The offset of the first character of the reference in the text. */
	@JsonProperty(START_OFFSET_PROPERTY)
	private final int startOffset;

	/** The offset after the last character of the reference in the text. */
	@JsonProperty(END_OFFSET_PROPERTY)
	private final int endOffset;

	@JsonCreator
	public IssueReference(@JsonProperty(ID_PROPERTY) MelnevoIssueId id,
			@JsonProperty(TYPE_PROPERTY) EIssueReferenceType type,
			@JsonProperty(START_OFFSET_PROPERTY) int startOffset, @JsonProperty(END_OFFSET_PROPERTY) int endOffset) {
		this.id = id;
		this.type = type;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** Returns the ID of the referenced issue or specification item. */
	public MelnevoIssueId getId() {
		return id;
	}

	/** Returns whether the reference points to an issue or a specification item. */
	public EIssueReferenceType getType() {
		return type;
	}

	/** Returns the offset of the first character of the reference. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset after the last character of the reference. */
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		IssueReference that = (IssueReference) o;
		return startOffset == that.startOffset && endOffset == that.endOffset && type == that.type
				&& Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type, startOffset, endOffset);
	}

	@Override
	public String toString() {
		return type + " " + id + " [" + startOffset + ", " + endOffset + ")";
	}
}

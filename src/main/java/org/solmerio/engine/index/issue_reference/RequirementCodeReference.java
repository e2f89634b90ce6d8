package org.solmerio.engine.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Entity for storing information about references between requirement tracker issue keys and
 * source code comments.
 */
@ExportToTypeScript
public class RequirementCodeReference implements Serializable {
	/**
	 * Changing this breaks Java deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON keys used by the constructor and the fields. Renaming one changes
	 * the serialized form, so previously written JSON no longer maps onto that property.
	 */
	private static final String REFERENCED_ENTITY_PROPERTY = "referencedShallowEntity";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String COMMENT_OFFSET_WITH_REGION_PROPERTY = "commentOffsetWithRegion";
	private static final String COMMENT_LINE_NUMBER_PROPERTY = "commentLineNumber";
	private static final String TEST_UNIFORM_PATH_PROPERTY = "testUniformPath";

	/** Source file path. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Entity the comment is associated with - Entity from the referenced source file. */
	@JsonProperty(REFERENCED_ENTITY_PROPERTY)
	private final ReferencedShallowEntity referencedShallowEntity;

	/**
	 * Offset of the comment containing the issue reference (from the Start of the file). The
	 * {@link OffsetBasedRegion} is redundant with {@link #commentLineNumber}.
	 */
	@JsonProperty(COMMENT_OFFSET_WITH_REGION_PROPERTY)
	private final Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion;

	/** Line where the comment starts. */
	@JsonProperty(COMMENT_LINE_NUMBER_PROPERTY)
	private final int commentLineNumber;

	/**
	 * Path of test file this reference originates from. This is only set if this reference belongs
	 * to a test file and NULL otherwise.
	 */
	@JsonProperty(TEST_UNIFORM_PATH_PROPERTY)
	@Nullable
	private final String testUniformPath;

	/**
	 * Jackson maps each key to the parameter with the same property name. A missing
	 * testUniformPath key leaves the path null, which marks a non-test reference.
	 */
	@JsonCreator
	public RequirementCodeReference(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(REFERENCED_ENTITY_PROPERTY) ReferencedShallowEntity referencedShallowEntity,
			@JsonProperty(COMMENT_OFFSET_WITH_REGION_PROPERTY) Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion,
			@JsonProperty(COMMENT_LINE_NUMBER_PROPERTY) int commentLineNumber,
			@JsonProperty(TEST_UNIFORM_PATH_PROPERTY) String testUniformPath) {
		this.uniformPath = uniformPath;
		this.referencedShallowEntity = referencedShallowEntity;
		this.commentOffsetWithRegion = commentOffsetWithRegion;
		this.commentLineNumber = commentLineNumber;
		this.testUniformPath = testUniformPath;
	}

	/** Getter for uniformPath. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter for referencedShallowEntity. */
	public ReferencedShallowEntity getReferencedShallowEntity() {
		return referencedShallowEntity;
	}

	/** Getter for commentOffsetWithRegion. */
	public Pair<Integer, OffsetBasedRegion> getCommentOffsetWithRegion() {
		return commentOffsetWithRegion;
	}

	/** Getter for commentLineNumber. */
	public int getCommentLineNumber() {
		return commentLineNumber;
	}

	/**
	 * Returns null when the reference does not come from a test file.
	 */
	public String getTestUniformPath() {
		return testUniformPath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass rather than instanceof, so an instance of a subclass is never equal to an
		// instance of this class.
		if (o == null || getClass() != o.getClass()) return false;
		RequirementCodeReference that = (RequirementCodeReference) o;
		// testUniformPath is left out of equals and hashCode on purpose of this rule: references
		// differing only in their test path compare equal and share a hash.
		return commentLineNumber == that.commentLineNumber && Objects.equals(uniformPath, that.uniformPath) && Objects
				.equals(referencedShallowEntity, that.referencedShallowEntity) && Objects
				.equals(commentOffsetWithRegion, that.commentOffsetWithRegion);
	}

	@Override
	public int hashCode() {
		// Must list the same fields as equals, so testUniformPath stays out here too.
		return Objects.hash(uniformPath, referencedShallowEntity, commentOffsetWithRegion, commentLineNumber);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Exports information about the source code entity which is referenced in this
	 * {@link RequirementCodeReference}. In addition to qualified-name this also exports the start
	 * token for determining which actual entity the comment in this reference might belong to.
	 */
	@ExportToTypeScript
	public static class ReferencedShallowEntity implements Serializable {

		private static final long serialVersionUID = 1L;
		private static final String ENTITY_NAME_PROPERTY = "name";
		private static final String ENTITY_SUBTYPE_PROPERTY = "subtype";
		private static final String ENTITY_START_OFFSET_PROPERTY = "startOffset";
		private static final String ENTITY_END_OFFSET_PROPERTY = "endOffset";
		private static final String ENTITY_START_LINE_PROPERTY = "startLine";
		private static final String ENTITY_END_LINE_PROPERTY = "endLine";
		/**
		 * Like the outer keys, these names are the JSON keys. Renaming one breaks reading
		 * previously written JSON.
		 */
		private static final String ENTITY_START_TOKENS_PROPERTY = "startTokenTexts";

		/**
		 * The qualified name path of the shallow entity which can also contain an overload index.
		 */
		@JsonProperty(ENTITY_NAME_PROPERTY)
		private final String name;

		@JsonProperty(ENTITY_SUBTYPE_PROPERTY)
		private final String subtype;

		/** List of token texts for comparing the start of an entity against the comment text. */
		@JsonProperty(ENTITY_START_TOKENS_PROPERTY)
		private final List<String> startTokenTexts;

		/**
		 * Offset (from the start of the file) where the entity *starts*. The {@link OffsetBasedRegion}
		 * which the offsets generate is redundant with {@link #startLine} and {@link #endLine}.
		 */
		@JsonProperty(ENTITY_START_OFFSET_PROPERTY)
		private final int startOffset;

		/**
		 * Offset (from the start of the file) where the entity ends. The {@link OffsetBasedRegion} which
		 * the offsets generate is redundant with {@link #startLine} and {@link #endLine}.
		 */
		@JsonProperty(ENTITY_END_OFFSET_PROPERTY)
		private final int endOffset;

		/** Line where the entity starts. */
		@JsonProperty(ENTITY_START_LINE_PROPERTY)
		private final int startLine;

		/** Line where the entity ends. */
		@JsonProperty(ENTITY_END_LINE_PROPERTY)
		private final int endLine;

		@JsonCreator
		public ReferencedShallowEntity(@JsonProperty(ENTITY_NAME_PROPERTY) String name,
				@JsonProperty(ENTITY_SUBTYPE_PROPERTY) String subtype,
				@JsonProperty(ENTITY_START_TOKENS_PROPERTY) List<String> startTokenTexts,
				@JsonProperty(ENTITY_START_OFFSET_PROPERTY) int startOffset,
				@JsonProperty(ENTITY_END_OFFSET_PROPERTY) int endOffset,
				@JsonProperty(ENTITY_START_LINE_PROPERTY) int startLine,
				@JsonProperty(ENTITY_END_LINE_PROPERTY) int endLine) {
			this.name = name;
			this.subtype = subtype;
			// The list is stored as passed, not copied, so later changes by the caller also change
			// equals and hashCode results.
			this.startTokenTexts = startTokenTexts;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.startLine = startLine;
			this.endLine = endLine;
		}

		/**
		 * Only the name is meaningful. Offsets and lines are 0, the subtype is empty and there are
		 * no start tokens, so two entities built here with the same name are equal.
		 */
		@VisibleForTesting
		public ReferencedShallowEntity(String name) {
			this.name = name;
			this.subtype = "";
			this.startTokenTexts = Collections.emptyList();
			this.startOffset = 0;
			this.endOffset = 0;
			this.startLine = 0;
			this.endLine = 0;
		}

		/** Getter for name. */
		public String getName() {
			return name;
		}

		public String getSubtype() {
			return subtype;
		}

		/** Getter for startOffset. */
		public int getStartOffset() {
			return startOffset;
		}

		/** Getter for endOffset. */
		public int getEndOffset() {
			return endOffset;
		}

		/** Getter for startLine. */
		public int getStartLine() {
			return startLine;
		}

		/** Getter for endLine. */
		public int getEndLine() {
			return endLine;
		}

		public List<String> getStartTokenTexts() {
			return startTokenTexts;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ReferencedShallowEntity that = (ReferencedShallowEntity) o;
			// Every field takes part, so the same name at a different offset or line is a
			// different entity. Token lists compare element by element in order.
			return startOffset == that.startOffset && endOffset == that.endOffset && startLine == that.startLine
					&& endLine == that.endLine && Objects.equals(name, that.name) && Objects
					.equals(subtype, that.subtype) && Objects.equals(startTokenTexts, that.startTokenTexts);
		}

		@Override
		public int hashCode() {
			// Uses the same seven fields as equals, keeping equal entities in the same hash
			// bucket.
			return Objects.hash(name, subtype, startTokenTexts, startOffset, endOffset, startLine, endLine);
		}
	}
}

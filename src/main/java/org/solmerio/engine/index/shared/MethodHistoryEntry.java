package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * History entry of a single method within a file. Each {@link MethodHistoryEntry} addresses a
 * specific version in the history of a method. The version is given by a commit. In order to
 * identify a method additionally the method start and end line, the path of the file and the
 * method name are stored.
 */
@IndexValueClass
public class MethodHistoryEntry extends CommitAssociatedObjectBase {

	/** ID for Java serialization. */
	private static final long serialVersionUID = 1L;

	/** The {@link #uniformPath} field name for serialization. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The {@link #author} field name for serialization. */
	protected static final String AUTHOR_PROPERTY = "author";

	/** The {@link #message} field name for serialization. */
	protected static final String MESSAGE_PROPERTY = "message";

	/** The {@link #revision} field name for serialization. */
	protected static final String REVISION_PROPERTY = "revision";

	/** The {@link #methodChangeType} field name for serialization. */
	protected static final String METHOD_CHANGE_TYPE_PROPERTY = "methodChangeType";

	/** The {@link #startOffset} field name for serialization. */
	protected static final String START_OFFSET_PROPERTY = "startOffset";

	/** The {@link #endOffset} field name for serialization. */
	protected static final String END_OFFSET_PROPERTY = "endOffset";

	/** The {@link #startLine} field name for serialization. */
	protected static final String START_LINE_PROPERTY = "startLine";

	/** The {@link #endLine} field name for serialization. */
	protected static final String END_LINE_PROPERTY = "endLine";

	/** The {@link #methodName} field name for serialization. */
	protected static final String METHOD_NAME_PROPERTY = "methodName";

	/**
	 * The {@link #testPartition} field name for serialization.
	 */
	protected static final String TEST_PARTITION_PROPERTY = "testPartition";

	/** The {@link #originPath} field name for serialization. */
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";

	/**
	 * The {@link #originMethodName} field name for serialization.
	 */
	protected static final String ORIGIN_METHOD_NAME_PROPERTY = "originMethodName";

	/**
	 * The {@link #repositoryIdentifier} field name for serialization.
	 */
	protected static final String REPOSITORY_IDENTIFIER_PROPERTY = "repositoryIdentifier";

	/**
	 * The {@link #testOriginCommit} field name for serialization.
	 */
	protected static final String TEST_ORIGIN_COMMIT_PROPERTY = "testOriginCommit";

	/**
	 * The {@link #externBranchMethodHistoryEntries} field name for
	 * serialization.
	 */
	protected static final String EXTERN_BRANCH_METHOD_HISTORY_ENTRIES_PROPERTY = "externBranchMethodHistoryEntries";

	/**
	 * Uniform path to the file of this method.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/**
	 * Name of the author of the commit that modified this method.
	 */
	@JsonProperty(AUTHOR_PROPERTY)
	public final String author;

	/**
	 * The commit message of the commit that modified this method.
	 */
	@JsonProperty(MESSAGE_PROPERTY)
	public final String message;

	/**
	 * The revision of the commit that modified this method.
	 */
	@JsonProperty(REVISION_PROPERTY)
	public final String revision;

	/**
	 * The start line of the modified method inside of the {@link #uniformPath} at the given
	 * {@link #getCommit()} is stored in this field.
	 */
	@JsonProperty(START_LINE_PROPERTY)
	public final int startLine;

	/**
	 * The end line of the modified method inside of the {@link #uniformPath} at the given
	 * {@link #getCommit()} is stored in this field.
	 */
	@JsonProperty(END_LINE_PROPERTY)
	public final int endLine;

	/**
	 * The name of the method of this {@link MethodHistoryEntry}.
	 */
	@JsonProperty(METHOD_NAME_PROPERTY)
	public final String methodName;

	/**
	 * The identifier of the repository in which this {@link MethodHistoryEntry} resides.
	 */
	@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY)
	public final String repositoryIdentifier;

	/**
	 * The {@link EMethodChangeType} of this {@link MethodHistoryEntry}.
	 */
	@JsonProperty(METHOD_CHANGE_TYPE_PROPERTY)
	public final EMethodChangeType methodChangeType;

	/** Start offset of the method region. */
	@JsonProperty(START_OFFSET_PROPERTY)
	public final int startOffset;

	/** End offset of the method region. */
	@JsonProperty(END_OFFSET_PROPERTY)
	public final int endOffset;

	/**
	 * The test partition of this entry.
	 */
	@JsonProperty(TEST_PARTITION_PROPERTY)
	public final @Nullable String testPartition;

	/**
	 * The uniform path of the method before its change. May be null.
	 */
	@JsonProperty(ORIGIN_PATH_PROPERTY)
	public final @Nullable String originPath;

	/**
	 * The {@link #methodName} before this method's change. May be null.
	 */
	@JsonProperty(ORIGIN_METHOD_NAME_PROPERTY)
	public final @Nullable String originMethodName;

	/**
	 * The origin commit for the test partition. May be null.
	 */
	@JsonProperty(TEST_ORIGIN_COMMIT_PROPERTY)
	public final @Nullable CommitDescriptor testOriginCommit;

	/**
	 * List of {@link MethodHistoryEntry}s from external branches.
	 */
	@JsonProperty(EXTERN_BRANCH_METHOD_HISTORY_ENTRIES_PROPERTY)
	public final List<MethodHistoryEntry> externBranchMethodHistoryEntries;

	/** Constructor which takes the author, message, revision and repository from the given log entry. */
	public MethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region, int startLine,
			int endLine, String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType,
			String originPath, String originMethodName, String testPartition, CommitDescriptor testOriginCommit, List<MethodHistoryEntry> externBranchMethodHistoryEntries) {
		// The offsets come from the region, while the lines are passed separately. Nothing checks
		// that they describe the same range.
		super(commit);

		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;

		// Author, message, revision and repository identifier are all read from the log entry, so
		// repositoryLog must not be null.
		this.author = repositoryLog.getAuthor();
		this.message = repositoryLog.getMessage();
		this.revision = repositoryLog.getRevision();
		this.repositoryIdentifier = repositoryLog.getRepositoryIdentifier();
		this.methodChangeType = methodChangeType;

		this.startOffset = region.getStart();
		this.endOffset = region.getEnd();

		this.originPath = originPath;
		this.originMethodName = originMethodName;

		this.testPartition = testPartition;
		this.testOriginCommit = testOriginCommit;

		// This list is kept by reference and may be null. Nothing here copies or validates it.
		this.externBranchMethodHistoryEntries = externBranchMethodHistoryEntries;
	}

	/**
	 * {@link JsonCreator} constructor which takes all entries.
	 */
	@JsonCreator
	public MethodHistoryEntry(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(START_OFFSET_PROPERTY) int startOffset,
			@JsonProperty(END_OFFSET_PROPERTY) int endOffset,
			@JsonProperty(START_LINE_PROPERTY) int startLine,
			@JsonProperty(END_LINE_PROPERTY) int endLine,
			@JsonProperty(METHOD_NAME_PROPERTY) String methodName,
			@JsonProperty(AUTHOR_PROPERTY) String author,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(REVISION_PROPERTY) String revision,
			@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier,
			@JsonProperty(METHOD_CHANGE_TYPE_PROPERTY) EMethodChangeType methodChangeType,
			@JsonProperty(ORIGIN_PATH_PROPERTY) String originPath,
			@JsonProperty(ORIGIN_METHOD_NAME_PROPERTY) String originMethodName,
			@JsonProperty(TEST_PARTITION_PROPERTY) String testPartition,
			@JsonProperty(TEST_ORIGIN_COMMIT_PROPERTY) CommitDescriptor testOriginCommit,
			@JsonProperty(EXTERN_BRANCH_METHOD_HISTORY_ENTRIES_PROPERTY)
			List<MethodHistoryEntry> externBranchMethodHistoryEntries) {
		// The order here differs from the other constructor. The offsets come before the lines,
		// and author, message, revision and repository are passed directly instead of through a
		// log entry. Swapping two int arguments compiles without error.
		super(commit);

		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;

		this.author = author;
		this.message = message;
		this.revision = revision;
		this.repositoryIdentifier = repositoryIdentifier;
		this.methodChangeType = methodChangeType;

		this.startOffset = startOffset;
		this.endOffset = endOffset;

		this.originPath = originPath;
		this.originMethodName = originMethodName;

		this.testPartition = testPartition;
		this.testOriginCommit = testOriginCommit;

		this.externBranchMethodHistoryEntries = externBranchMethodHistoryEntries;
	}

	/**
	 * Returns {@code true}, if the {@link #methodChangeType} is {@link EMethodChangeType#ADDED} or
	 * {@link EMethodChangeType#MODIFIED}. Otherwise {@code false} is returned.
	 */
	public boolean isEntryAddressingChange() {
		// Every other change type, and a null type, yields false.
		return methodChangeType == EMethodChangeType.ADDED
				|| methodChangeType == EMethodChangeType.MODIFIED;
	}

	@Override
	public String toString() {
		// getCommit() must not be null here. Example output: "<commit> src/A.java#run MODIFIED".
		return getCommit().toString() + " " + uniformPath + "#" + methodName + " " + methodChangeType;
	}

	/** Returns the {@link #methodChangeType} of this method history entry. */
	public EMethodChangeType getMethodChangeType() {
		return methodChangeType;
	}

	/**
	 * Returns the identifier of the repository this entry came from.
	 */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Equality looks at the base class state, methodChangeType and the method's location
		// (path, method name, lines and offsets). Author and origin are ignored.
		if (!super.equals(o))
			return false;
		MethodHistoryEntry that = (MethodHistoryEntry) o;
		return methodChangeType == that.methodChangeType && Objects.equals(uniformPath, that.uniformPath)
				&& Objects.equals(methodName, that.methodName) && startLine == that.startLine
				&& endLine == that.endLine && startOffset == that.startOffset && endOffset == that.endOffset;
	}

	@Override
	public int hashCode() {
		// This hashes the same fields that equals compares, keeping the two consistent.
		return Objects.hash(super.hashCode(), methodChangeType, uniformPath, methodName, startLine, endLine,
				startOffset, endOffset);
	}
}

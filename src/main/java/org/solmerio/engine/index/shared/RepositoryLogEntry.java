package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Single entry in the repository log of a revision.
 *
 */
@IndexValueClass
public class RepositoryLogEntry extends CommitAssociatedObjectBase implements IRepositoryLogEntry {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Name of the property for the revision. */
	protected static final String REVISION_PROPERTY = "revision";

	/** Name of the property for the commit comment. */
	protected static final String MESSAGE_PROPERTY = "message";

	/** Name of the property for the author. */
	protected static final String AUTHOR_PROPERTY = "author";

	/** Name of the property for number of added files. */
	protected static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";

	/** Name of the property for number of changed files. */
	protected static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";

	/** Name of the property for number of deleted files. */
	protected static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";

	/** String for the repository identifier. */
	protected static final String REPOSITORY_IDENTIFIER_PROPERTY = "repositoryIdentifier";

	/** Name of the property for the commit types. */
	protected static final String COMMIT_TYPES_PROPERTY = "commitTypes";

	/** Default prefix for external analysis revisions */
	public static final String EXTERNAL_ANALYSIS_REVISION_PREFIX = "EA";

	/** Revision of the commit. */
	@JsonProperty(REVISION_PROPERTY)
	private final String revision;

	/** Commit comment. */
	@JsonProperty(MESSAGE_PROPERTY)
	private @Nullable String message;

	/** Author of the commit. */
	@JsonProperty(AUTHOR_PROPERTY)
	private String author;

	/** Author's email address. May be null. */
	@JsonProperty("mail")
	private @Nullable String mail;

	/** Number of added files. */
	@JsonProperty(NUM_ADDED_FILES_PROPERTY)
	private final int numAddedFiles;

	/** Number of changed files. */
	@JsonProperty(NUM_CHANGED_FILES_PROPERTY)
	private final int numChangedFiles;

	/** Number of deleted files. */
	@JsonProperty(NUM_DELETED_FILES_PROPERTY)
	private final int numDeletedFiles;

	/**
	 * The identifier of the repository this commit belongs to.
	 */
	@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY)
	private final String repositoryIdentifier;

	/**
	 * The Commit Types.
	 */
	@JsonProperty(COMMIT_TYPES_PROPERTY)
	private final @Nullable EnumSet<ECommitType> commitTypes;

	/** Constructor. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message,
							  String author, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
							  String repositoryIdentifier, EnumSet<ECommitType> commitTypes) {
		// This overload records no email address.
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier, commitTypes);
	}

	/** Constructor. */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty(REVISION_PROPERTY) String revision,
							  @JsonProperty("commit") CommitDescriptor commit,
							  @JsonProperty(MESSAGE_PROPERTY) @Nullable String message,
							  @JsonProperty(AUTHOR_PROPERTY) String author,
							  @JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
							  @JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
							  @JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
							  @JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier,
							  @JsonProperty(COMMIT_TYPES_PROPERTY) @NonNull Set<ECommitType> commitTypes) {
		// The creator has no mail parameter, so mail is always null when built through this
		// constructor.
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier, commitTypes);
	}

	/** Constructor. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, @Nullable String message,
							  String author, @Nullable String mail, int numAddedFiles, int numChangedFiles,
							  int numDeletedFiles, String repositoryIdentifier,
							  @NonNull Set<ECommitType> commitTypes) {
		super(commit);
		this.setCommit(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.mail = mail;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
		// The empty check comes before the copy. EnumSet.copyOf throws on an empty collection that
		// is not an EnumSet, and this assertion gives a clearer message. A null set throws at
		// isEmpty.
		CCSMAssert.isFalse(commitTypes.isEmpty(), "Commit types must not be empty");
		// The copy means the caller's later changes to the set do not affect this entry.
		this.commitTypes = EnumSet.copyOf(commitTypes);
	}

	/**
	 * Constructor with email address and a single commit type.
	 */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message,
							  String author, String mail, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
							  String repositoryIdentifier, ECommitType commitType) {
		this(revision, commit, message, author, mail, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier, EnumSet.of(commitType));
	}

	/**
	 * Constructor with commit type.
	 */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message,
							  String author, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
							  String repositoryIdentifier, ECommitType commitType) {
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier, EnumSet.of(commitType));
	}


	/**
	 * Factory method for a dummy code commit entry of the given commit with all other values just
	 * defaulted.
	 */
	public static RepositoryLogEntry createDummyCodeCommitEntry(CommitDescriptor commit) {
		// Strings are empty, counts are zero and mail is null. Only the commit and the CODE_COMMIT
		// type are meaningful.
		return new RepositoryLogEntry("", commit, "", "", null, 0, 0, 0, "",
				EnumSet.of(ECommitType.CODE_COMMIT));
	}

	/** {@inheritDoc} */
	@Override
	public String getRevision() {
		return revision;
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable String getMessage() {
		return message;
	}

	/** Sets the comment. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** {@inheritDoc} */
	@Override
	public String getAuthor() {
		return author;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * May be null if no email address is known.
	 */
	@Override
	public String getEmail() {
		// Null is passed through here, with no default value.
		return mail;
	}

	/** Sets the author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** {@inheritDoc} */
	@Override
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/** {@inheritDoc} */
	@Override
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/** {@inheritDoc} */
	@Override
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/** Returns the repository identifier. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/**
	 * Returns the commit types. Can be multiple when the inserted commit is interpreted as such.
	 */
	@Override
	public Set<ECommitType> getCommitTypes() {
		// An empty set is returned in place of null, so callers never have to check for null.
		if (commitTypes == null) {
			return Collections.emptySet();
		}
		// This is the stored set itself, not a copy.
		return commitTypes;
	}

	@Override
	public String toString() {
		return revision + " " + getCommit() + " " + author + " " + mail + " " + message + " " + numAddedFiles + " add " + numChangedFiles + " change "
				+ numDeletedFiles + " delete";
	}

	@Override
	public int hashCode() {
		// Commit types are left out of both hashCode and equals. Entries that differ only in their
		// commit types are equal and hash alike.
		return Objects.hash(author, getCommit(), message, revision, numAddedFiles,
				numChangedFiles, numDeletedFiles, repositoryIdentifier, mail);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryLogEntry) {
			RepositoryLogEntry other = (RepositoryLogEntry) obj;
			// Objects.equals on the int counts boxes them, but the result is the same as ==.
			return Objects.equals(author, other.author)
					&& Objects.equals(getCommit(), other.getCommit())
					&& Objects.equals(message, other.message)
					&& Objects.equals(revision, other.revision)
					&& Objects.equals(numAddedFiles, other.numAddedFiles)
					&& Objects.equals(numChangedFiles, other.numChangedFiles)
					&& Objects.equals(numDeletedFiles, other.numDeletedFiles)
					&& Objects.equals(repositoryIdentifier, other.repositoryIdentifier)
					&& Objects.equals(mail, other.mail);
		}
		return false;
	}


}

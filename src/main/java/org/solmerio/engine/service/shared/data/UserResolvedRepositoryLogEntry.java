package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * A {@link RepositoryLogEntry} with the author resolved to a {@link User} and
 * the numbers of moved and copied files.
 */
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The resolved author. */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/** The number of moved files. */
	@JsonProperty("numMovedFiles")
	private final int numMovedFiles;

	/** The number of copied files. */
	@JsonProperty("numCopiedFiles")
	private final int numCopiedFiles;

	/** Creates the entry for the given log entry and its resolved author (no moved or copied files). */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry entry, User resolvedAuthor) {
		this(resolvedAuthor, entry.getRevision(), entry.getCommit(), entry.getMessage(), entry.getAuthor(),
				entry.getNumAddedFiles(), entry.getNumChangedFiles(), entry.getNumDeletedFiles(), 0, 0,
				entry.getRepositoryIdentifier(), entry.getCommitTypes());
	}

	/** Constructor. */
	@JsonCreator
	public UserResolvedRepositoryLogEntry(@JsonProperty("resolvedAuthor") User resolvedAuthor,
			@JsonProperty(REVISION_PROPERTY) String revision, @JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty(MESSAGE_PROPERTY) String message, @JsonProperty(AUTHOR_PROPERTY) String author,
			@JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
			@JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
			@JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
			@JsonProperty("numMovedFiles") int numMovedFiles, @JsonProperty("numCopiedFiles") int numCopiedFiles,
			@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier,
			@JsonProperty(COMMIT_TYPES_PROPERTY) Set<ECommitType> commitTypes) {
		super(revision, commit, message, author, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier, commitTypes);
		this.resolvedAuthor = resolvedAuthor;
		this.numMovedFiles = numMovedFiles;
		this.numCopiedFiles = numCopiedFiles;
	}

	/** @see #resolvedAuthor */
	public User getResolvedAuthor() {
		return resolvedAuthor;
	}
}

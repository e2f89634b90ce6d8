/*
 * Carries one method history entry together with the User resolved from its author string. The
 * server-side constructor, reached through UserResolvedMethodHistoryEntryBuilder.build, lets the
 * base class fill its fields from a RepositoryLogEntry and then resolves and sanitizes the author
 * through a UserAliasLookup. The Jackson constructor rebuilds an entry from flat DTO properties
 * such as offsets, author, message and revision, and takes the resolved user as given. The user is
 * written and read under the same resolvedAuthor property name, so the two stay in step.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.MethodHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Extends the base {@link MethodHistoryEntry} by a {@code resolvedAuthor} field to contain the resolved author. */
@SuppressWarnings("deprecation")
@ExportToTypeScript
public class UserResolvedMethodHistoryEntry extends MethodHistoryEntry {

	/** version for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the property storing the resolved author */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	/** The resolved {@link User} behind this change */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final @Nullable User resolvedAuthor;

	/** Constructor. Adds an additional field, the resolved author {@link User} behind {@link #author} */
	public UserResolvedMethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
			int startLine, int endLine, String methodName, RepositoryLogEntry repositoryLog,
			EMethodChangeType methodChangeType, String originPath, String originMethodName, String testPartition,
			CommitDescriptor testOriginCommit, UserAliasLookup userAliasLookup) {
		// The base class receives the whole RepositoryLogEntry and region here; the DTO
		// constructor receives the same data split into single values instead.
		super(commit, uniformPath, region, startLine, endLine, methodName, repositoryLog, methodChangeType, originPath,
				originMethodName, testPartition, testOriginCommit, null);
		// Must follow the base constructor because it reads the inherited author field that the
		// base sets; the result may be null, as the field's annotation allows.
		this.resolvedAuthor = userAliasLookup.resolveUserAndSanitize(this.author);
	}

	/** Constructor for Jackson to read DTOs. */
	@JsonCreator
	public UserResolvedMethodHistoryEntry(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset,
			@JsonProperty("startLine") int startLine, @JsonProperty("endLine") int endLine,
			@JsonProperty("methodName") String methodName, @JsonProperty("author") String author,
			@JsonProperty("message") String message, @JsonProperty("revision") String revision,
			@JsonProperty("repositoryIdentifier") String repositoryIdentifier,
			@JsonProperty("methodChangeType") EMethodChangeType methodChangeType,
			@JsonProperty("originPath") String originPath,
			@JsonProperty("originMethodName") String originMethodName,
			@JsonProperty("testPartition") String testPartition,
			@JsonProperty("testOriginCommit") CommitDescriptor testOriginCommit,
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) @Nullable User resolvedAuthor) {
		// Rebuilds the base entry from the flat properties of a serialized entry, without a
		// RepositoryLogEntry.
		super(commit, uniformPath, startOffset, endOffset, startLine, endLine, methodName, author, message, revision,
				repositoryIdentifier, methodChangeType, originPath, originMethodName, testPartition, testOriginCommit, null);
		// Taken as deserialized, so reading an entry needs no UserAliasLookup and repeats no
		// resolution.
		this.resolvedAuthor = resolvedAuthor;
	}
}

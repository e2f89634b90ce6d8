package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An aggregate that may or may not be related to multiple logs from different
 * repositories.
 */
@IndexValueClass
public class RepositoryLogEntryAggregate extends CommitAssociatedObjectBase
		implements IRepositoryLogEntry {

	/** Class version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Property name for primary entry. */
	private static final String PRIMARY_LOG_ENTRY = "primaryLogEntry";

	/** Property name for secondary entries. */
	private static final String SECONDARY_LOG_ENTRIES = "secondaryLogEntries";

	/**
	 * The {@link RepositoryLogEntry} of one of the repositories from which log
	 * entries were fetched. If another primary entry is set later, this one is
	 * demoted to a secondary entry.
	 */
	@JsonProperty(PRIMARY_LOG_ENTRY)
	private RepositoryLogEntry primaryLogEntry;

	/**
	 * The set of secondary log entries. They may be empty,
	 * meaning that the log entry aggregate only relates to one repository log.
	 * They are always used in combination with the primary entry.
	 */
	@JsonProperty(SECONDARY_LOG_ENTRIES)
	private final Set<RepositoryLogEntry> secondaryLogEntries = new HashSet<>();

	/** Needed for JSON deserialization. */
	public RepositoryLogEntryAggregate() {
		// The commit given to the base here is replaced by the primary entry's commit as soon as
		// setPrimaryLogEntry runs.
		super(0);
	}

	/**
	 * Constructor. The given parameters are only used for testing purposes.
	 */
	@VisibleForTesting
	public RepositoryLogEntryAggregate(String revision, CommitDescriptor commit, String message, String author, String mail,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles,
                                       String repositoryIdentifier,
                                       ECommitType commitType) {
		this(new RepositoryLogEntry(revision, commit, message, author, mail,
						numAddedFiles, numChangedFiles, numDeletedFiles, repositoryIdentifier,
						commitType));
	}

	/**
	 * Constructor without an e-mail address. The given parameters are only used
	 * for testing purposes.
	 */
	@VisibleForTesting
	public RepositoryLogEntryAggregate(String revision, CommitDescriptor commit, String message, String author,
									   int numAddedFiles, int numChangedFiles, int numDeletedFiles,
                                       String repositoryIdentifier,
                                       ECommitType commitType) {
		this(new RepositoryLogEntry(revision, commit, message, author, null,
						numAddedFiles, numChangedFiles, numDeletedFiles, repositoryIdentifier,
						commitType));
	}

	/**
	 * Create a new instance and initialize the primary entry of the aggregate.
	 */
	public RepositoryLogEntryAggregate(RepositoryLogEntry logEntry) {
		// The no-arg constructor leaves the primary null, so the following call neither demotes an
		// entry nor logs a warning.
		this();
		setPrimaryLogEntry(logEntry);
	}

	/**
	 * This function returns the revision name of the primary entry.
	 */
	@Override
	public String getRevision() {
		// This getter and the other single-value getters read the primary entry directly, so they
		// throw NullPointerException until a primary is set.
		return primaryLogEntry.getRevision();
	}

	/** This function returns the log messages of the primary entry. */
	@Override
	public @Nullable String getMessage() {
		return primaryLogEntry.getMessage();
	}

	/**
	 * This function returns the author that made the commit in the primary
	 * entry.
	 */
	@Override
	public String getAuthor() {
		return primaryLogEntry.getAuthor();
	}

	/**
	 * This function returns the email that made the commit in the primary
	 * entry.
	 */
	@Override
	public String getEmail() {
		return primaryLogEntry.getEmail();
	}

	/**
	 * This function returns the number of added files in the primary entry and
	 * all secondary entries (if available).
	 */
	@Override
	public int getNumAddedFiles() {
		// Sums over the primary and every secondary entry. Example: primary with 2 added files and
		// secondaries with 3 and 1 gives 6. Equal secondaries are kept once in the set and so
		// count once.
		return sumOverAllCommits(RepositoryLogEntry::getNumAddedFiles);
	}

	/**
	 * This function returns the number of changed files in the primary entry
	 * and all secondary entries (if available).
	 */
	@Override
	public int getNumChangedFiles() {
		return sumOverAllCommits(RepositoryLogEntry::getNumChangedFiles);
	}

	/**
	 * This function returns the number of deleted files in the primary entry
	 * and all secondary entries (if available).
	 */
	@Override
	public int getNumDeletedFiles() {
		return sumOverAllCommits(RepositoryLogEntry::getNumDeletedFiles);
	}

    /**
     * This function returns the commit types of primary and all secondary entries (if available).
     */
    @Override
    public Set<ECommitType> getCommitTypes() {
		// Union of the commit types of all entries; a type appearing in several entries is
		// reported once.
		return getLogEntryStream().map(RepositoryLogEntry::getCommitTypes).flatMap(Collection::stream).collect(Collectors.toSet());
    }

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// With no secondaries the text equals the primary entry's own text.
		if (secondaryLogEntries.isEmpty()) {
			return primaryLogEntry.toString();
		}
		return "Log entry aggregate: " + primaryLogEntry + "\n" + StringUtils.concat(secondaryLogEntries, "\n");
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash covers only the entries. Equals also requires base-class equality, so equal
		// objects still hash alike.
		return Objects.hash(primaryLogEntry, secondaryLogEntries);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		RepositoryLogEntryAggregate that = (RepositoryLogEntryAggregate) o;
		return com.google.common.base.Objects.equal(primaryLogEntry, that.primaryLogEntry) &&
				com.google.common.base.Objects.equal(secondaryLogEntries, that.secondaryLogEntries);
	}

	/**
	 * Sets the given entry as primary entry. If there is already a different
	 * primary entry, it will be demoted to secondary entry and the given entry
	 * becomes primary.
	 */
	public void setPrimaryLogEntry(RepositoryLogEntry repositoryLogEntry) {
		// The old primary must be demoted before it is overwritten, or it would be lost. An
		// identical entry is not demoted, so the same entry never appears as both primary and
		// secondary through this path.
		if (primaryLogEntry != null) {
			if (primaryLogEntry.equals(repositoryLogEntry)) {
				LOGGER.warn("Overwriting existing primary log entry with identical entry: {}", repositoryLogEntry);
			} else {
				LOGGER.warn("Overwriting primary log entry (existing entry will be demoted to secondary entry).\nOld: {}\nNew: {}", primaryLogEntry, repositoryLogEntry);
				// Demoted entries go into a set, so demoting an entry equal to an existing
				// secondary adds nothing.
				addSecondaryLogEntry(primaryLogEntry);
			}
		}
		primaryLogEntry = repositoryLogEntry;
		// Keeps the aggregate's commit equal to the primary's commit; the argument must not be
		// null.
		setCommit(repositoryLogEntry.getCommit());
	}

	/**
	 * The primary entry is preferably already filled, but that's not a
	 * requirement, otherwise it becomes the primary.
	 */
	public void addSecondaryLogEntry(RepositoryLogEntry repositoryLogEntry) {
		// Without a primary the entry is promoted, so once any entry is added the aggregate has a
		// primary.
		if (primaryLogEntry == null) {
			setPrimaryLogEntry(repositoryLogEntry);
		} else {
			secondaryLogEntries.add(repositoryLogEntry);
		}
	}

	/** Getter for the field {@link #primaryLogEntry}. */
	public RepositoryLogEntry getPrimaryEntry() {
		// Fails fast with NullPointerException when no primary entry has been set.
		return Objects.requireNonNull(primaryLogEntry);
	}

	/**
	 * Returns true if one of the repository log entries is of the passed
	 * repository name/label.
	 */
	public boolean containsRepositoryIdentifier(String repositoryIdentifier) {
		// Exact, case-sensitive match against each entry's identifier.
		return containsRepositoryIdentifier(identifier -> identifier.equals(repositoryIdentifier));
	}

	/** Returns true if one of the repository log entries matches the given predicate. */
	public boolean containsRepositoryIdentifier(Predicate<String> repositoryIdentifierPredicate) {
		return getLogEntryStream()
				.map(RepositoryLogEntry::getRepositoryIdentifier)
				.anyMatch(repositoryIdentifierPredicate);
	}

	/** Helper to return sum of given property of the primary and secondary entries (if available). */
	private int sumOverAllCommits(ToIntFunction<RepositoryLogEntry> countExtractor) {
		return getLogEntryStream().mapToInt(countExtractor).sum();
	}

	/** Returns a stream that contains the primary and secondary entries (if available). */
	private @NonNull Stream<RepositoryLogEntry> getLogEntryStream() {
		// Requires a primary entry. With none, the stream holds null and the sums, type collection
		// and identifier checks throw NullPointerException.
		return Stream.concat(Stream.of(primaryLogEntry), secondaryLogEntries.stream());
	}

	/**
	 * Returns all existing repository log entries. This is the primary entry
	 * followed by all secondary entries. The secondary entries list is sorted
	 * using a fixed order.
	 */
	public List<RepositoryLogEntry> getAllEntries() {
        // The primary always comes first and is never sorted with the secondaries.
        ArrayList<RepositoryLogEntry> repositoryLogEntries = new ArrayList<>();
        repositoryLogEntries.add(primaryLogEntry);
        // Sorting makes the output independent of HashSet iteration order. Entries that tie on
        // author, repository, message, the three counts and the number of commit types keep an
        // arbitrary relative order.
        repositoryLogEntries.addAll(CollectionUtils.sort(secondaryLogEntries, Comparator.comparing(RepositoryLogEntry::getAuthor).
                thenComparing(RepositoryLogEntry::getRepositoryIdentifier).
                thenComparing(RepositoryLogEntry::getMessage).
                thenComparingInt(RepositoryLogEntry::getNumAddedFiles).
                thenComparingInt(RepositoryLogEntry::getNumChangedFiles).
                thenComparingInt(RepositoryLogEntry::getNumDeletedFiles).
                thenComparingInt(entry -> entry.getCommitTypes().size())
        ));
        return repositoryLogEntries;
	}

	/**
	 * Returns a repository log entry that represents the aggregate and has the id of the primary repository.
	 */
	public RepositoryLogEntry toAggregateLogEntryWithPrimaryRepository() {
		// Revision, message, author and e-mail come from the primary entry, while the counts and
		// commit types cover all entries.
		return new RepositoryLogEntry(getRevision(), getCommit(), getMessage(), getAuthor(), getEmail(),
				getNumAddedFiles(), getNumChangedFiles(), getNumDeletedFiles(),
				primaryLogEntry.getRepositoryIdentifier(),
				getCommitTypes());
	}

	/**
	 * Returns a repository log entry that represents the aggregate and has an aggregated repository identifier for all
	 * related repository log entries.
	 */
	public RepositoryLogEntry toAggregateLogEntryWithMultipleRepositories() {
		// Same as the primary-repository variant except for the initial-import message and the
		// joined repository identifier.
		return new RepositoryLogEntry(getRevision(), getCommit(), convertInitialImportMessage(), getAuthor(), getEmail(),
				getNumAddedFiles(), getNumChangedFiles(), getNumDeletedFiles(),
				getAggregatedRepositoryIdentifier(),
				getCommitTypes());
	}

    /** Collects the repository identifiers of all relevant repository log entries in one string. */
	private @NonNull String getAggregatedRepositoryIdentifier() {
		// distinct keeps the first occurrence, so the primary's identifier leads. Example: primary
		// "a" and secondaries "b" and "a" give "a, b".
		return getAllEntries().stream().map(RepositoryLogEntry::getRepositoryIdentifier).distinct()
				.collect(Collectors.joining(", "));
	}

	/**
	 * If the current commit is an initial import commit, the message will be appended with the repositories that are
	 * related to this commit.
	 */
	private String convertInitialImportMessage() {
		// A null message is treated as empty and therefore is never an import message.
		String message = StringUtils.emptyIfNull(getMessage());
		// Only the prefix is checked, and anything after it is dropped. Example: "Melnevo import
		// xyz" with repositories a and b becomes "Melnevo import (a, b)".
		if (!message.startsWith("Melnevo import")) {
			return message;
		}

		String aggregatedRepositoryIdentifier = getAggregatedRepositoryIdentifier();
		// An empty joined identifier yields the bare prefix rather than empty parentheses.
		if (StringUtils.isEmpty(aggregatedRepositoryIdentifier)) {
			return "Melnevo import";
		}
		return "Melnevo import (" + aggregatedRepositoryIdentifier + ")";
	}

	/** Extracts primary entries from the given list of aggregates. */
	public static List<RepositoryLogEntry> getPrimaryEntries(
			Collection<RepositoryLogEntryAggregate> logEntries) {
		// Every aggregate must have a primary entry, or getPrimaryEntry throws.
		return CollectionUtils.map(logEntries, RepositoryLogEntryAggregate::getPrimaryEntry);
	}

}

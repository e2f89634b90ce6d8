package org.solmerio.engine.index.repository;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A changeset provides information on all items changed in a changelist. The main information is: the set of changed
 * items (path, revision and kind), the user and the message. Change sets are reported by the
 * {@link IRepositoryConnection}.
 * <p>
 * Note that the {@link RepositoryChangeSet} is instantiated before the info on the changed elements has been fully
 * collected. That means that state is not formallly immutable.
 */
@IndexValueClass
public class RepositoryChangeSet extends CommitAssociatedObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;
	/**
	 * An existing ADD or DELETE entry is kept when a later change of the same kind or an EDIT is
	 * reported.
	 */
	private static final Set<ERepositoryChangeType> ADD_DELETE_CHANGE_TYPES = EnumSet.of(ERepositoryChangeType.ADD,
			ERepositoryChangeType.DELETE);

	/** The author. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** The revision (in the repository system specific format). */
	private final String revision;

	/** Maps the paths of changed resources to the change info of each change. */
	private final Map<String, RepositoryChangeInfo> changes = new HashMap<>();

	/** The pattern support used to track changes. Only changes included by the patterns will be added. */
	private final IncludeExcludeAntPatternSupport patternSupport;

	/**
	 * The timestamp at which tracking starts. That means if a change references an origin that is before this timestamp,
	 * the origin info of the change is dropped.
	 */
	private final long startTimestamp;

	/**
	 * Creates a new empty repository changeset.
	 */
	public RepositoryChangeSet(String revision, String branchName, long timestamp, String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		// This wraps branch and timestamp into a CommitDescriptor.
		this(revision, new CommitDescriptor(branchName, timestamp), author, message, patternSupport, startTimestamp);
	}

	/**
	 * Creates a new empty repository changeset.
	 */
	public RepositoryChangeSet(String revision, CommitDescriptor commit, String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		super(commit);
		this.revision = revision;
		this.author = author;
		this.message = message;
		this.patternSupport = patternSupport;
		this.startTimestamp = startTimestamp;
	}

	/**
	 * Creates a copy of this changeset without any changes.
	 */
	public RepositoryChangeSet cloneWithoutChanges() {
		// The copy keeps the same pattern support and start timestamp. Changes merged into it via
		// applyChanges are not filtered again.
		return new RepositoryChangeSet(revision, getCommit(), author, message, patternSupport, startTimestamp);
	}

	/**
	 * Returns all paths added to the changeset so far.
	 */
	public UnmodifiableSet<String> getChangePaths() {
		return CollectionUtils.asUnmodifiable(changes.keySet());
	}

	/** Returns true if no changes are contained within this instance. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/**
	 * Returns the change info for the item at the provided path {@code path}. If no such change exists in this
	 * changeset, returns null.
	 */
	public RepositoryChangeInfo getChangeInfo(String path) {
		return changes.get(path);
	}

	/**
	 * Adds a change. Optionally, origin info can be provided at creation time.
	 * <p>
	 * The provided origin info will be ignored if one of the two fields is null OR if the origin path is not
	 * included by the pattern. This way we can call this method with valid and invalid origin information blindly
	 * without having to check for this before.
	 * <p>
	 * The origin info will also be ignored if the origin commit lies before the start timestamp.
	 * <p>
	 * If an add/delete pair of an element is reported, the change type of the newly added field will be set to
	 * {@link ERepositoryChangeType#EDIT}.
	 */
	public void addChange(String path, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		// Excluded paths are dropped entirely, including their origin info.
		if (!patternSupport.isIncluded(path)) {
			return;
		}
		// Origin path and commit are always cleared together, never kept singly.
		if (!isValidOriginInfo(originPath, originCommit)) {
			originPath = null;
			originCommit = null;
		}
		RepositoryChangeInfo existingChange = changes.get(path);
		if (existingChange != null) {
			// ADD then DELETE, or DELETE then ADD, on one path within a single change set becomes
			// an EDIT, carrying the origin of the newer call.
			if (isAggregatedEdit(existingChange.getChangeType(), changeType)) {
				changeType = ERepositoryChangeType.EDIT;
			} else if (ADD_DELETE_CHANGE_TYPES.contains(existingChange.getChangeType())) {
				// If an element was previously added or deleted
				// all new instructions will just be more of the same.
				// The directly created instance is kept
				return;
			}
		}
		changes.put(path, new RepositoryChangeInfo(originPath, originCommit, changeType));
	}

	/**
	 * Checks if the two ERepositoryChangeType are an Add and Delete pair where this change can be aggregated into one
	 * edit.
	 */
	private static boolean isAggregatedEdit(ERepositoryChangeType first, ERepositoryChangeType second) {
		return isAddDeletePair(first, second) || isAddDeletePair(second, first);
	}

	private static boolean isAddDeletePair(ERepositoryChangeType first, ERepositoryChangeType second) {
		return first == ERepositoryChangeType.ADD
				&& (second == ERepositoryChangeType.DELETE);
	}

	/**
	 * Returns whether the given origin info is valid, i.e. whether the provided origin info is non-null, whether the
	 * origin path is included by the include/exclude ant patterns and whether the origin commit is not before the
	 * start timestamp.
	 */
	private boolean isValidOriginInfo(String originPath, CommitDescriptor originCommit) {
		if (originPath == null || originCommit == null) {
			return false;
		}
		// An origin commit exactly at the start timestamp is still accepted.
		return patternSupport.isIncluded(originPath) && originCommit.getTimestamp() >= startTimestamp;
	}

	/**
	 * Adds a change.
	 */
	public void addChange(String path, ERepositoryChangeType changeType) {
		addChange(path, changeType, null, null);
	}

	/**
	 * The user who performed the change.
	 */
	public String getAuthor() {
		return author;
	}

	/** The commit message. */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "RepositoryChangeSet [author=" + author + ", message=" + message + ", revision=" + revision
				+ ", changes=" + changes + ", patternSupport=" + patternSupport + ", startTimestamp=" + startTimestamp + "]";
	}

	/*
	 * The next methods allow RepositoryChangeSets to be aggregated into one. The mergeChangeInfo cannot do an
	 * unconditional overwrite. Consider a change set that transitively grouped into adding a file and then removing it.
	 */

	/**
	 * Takes all {@link RepositoryChangeInfo}s from the given {@link RepositoryChangeSet} and applies them to
	 * this object.
	 */
	public void applyChanges(RepositoryChangeSet changeSet) {
		for (Map.Entry<String, RepositoryChangeInfo> changeEntry : changeSet.changes.entrySet()) {
			// Map.merge calls mergeChangeInfo only for paths present in both sets. A null result
			// removes the path, so ADD followed by DELETE leaves no entry.
			changes.merge(changeEntry.getKey(), changeEntry.getValue(), RepositoryChangeSet::mergeChangeInfo);
		}
	}

	/**
	 * Merges the given {@link RepositoryChangeInfo}s to describe the aggregated effect of both changes for cases where
	 * a change was potentially built by aggregating two changes.
	 * <ul>
	 * <li>{@link ERepositoryChangeType#ADD} => {@link ERepositoryChangeType#DELETE}: the change is removed
	 * <li>{@link ERepositoryChangeType#EDIT} => {@link ERepositoryChangeType#DELETE}: {@link ERepositoryChangeType#DELETE}
	 * can be used as a dangling delete
	 * <li>{@link ERepositoryChangeType#DELETE} => {@link ERepositoryChangeType#DELETE}: theoretically not possible, but
	 * the second delete can be ignored since trying to delete a deleted file has no effect
	 * <li>{@link ERepositoryChangeType#ADD} => {@link ERepositoryChangeType#EDIT}:
	 * {@link ERepositoryChangeType#ADD} can be used
	 * <li>{@link ERepositoryChangeType#EDIT} => {@link ERepositoryChangeType#EDIT}:
	 * {@link ERepositoryChangeType#EDIT} can be the result because the second edit can be applied directly
	 * <li>{@link ERepositoryChangeType#DELETE} => {@link ERepositoryChangeType#EDIT}: {@link ERepositoryChangeType#EDIT}
	 * can be the result
	 * <li>{@link ERepositoryChangeType#ADD} => {@link ERepositoryChangeType#ADD}: {@link ERepositoryChangeType#ADD} can
	 * be the result because it is theoretically possible to add a file on top of an existing file.
	 * </ul>
	 */
	private static RepositoryChangeInfo mergeChangeInfo(RepositoryChangeInfo oldInfo,
			RepositoryChangeInfo newInfo) {
		return switch (oldInfo.getChangeType()) {
		case ADD -> mergeChangeInfoAfterAdd(newInfo);
		// Merged results never carry origin info.
		case EDIT, DELETE -> new RepositoryChangeInfo(null, null, mergeChangeInfoAfterEditOrDelete(newInfo));
		};
	}

	private static RepositoryChangeInfo mergeChangeInfoAfterAdd(RepositoryChangeInfo newInfo) {
		return switch (newInfo.getChangeType()) {
		// ADD followed by ADD or EDIT stays ADD.
		case ADD, EDIT -> new RepositoryChangeInfo(null, null, ERepositoryChangeType.ADD);
		// Returning null makes Map.merge drop the path.
		case DELETE -> null;
		};
	}

	private static ERepositoryChangeType mergeChangeInfoAfterEditOrDelete(RepositoryChangeInfo newInfo) {
		return switch (newInfo.getChangeType()) {
		// DELETE followed by ADD is reported as EDIT, since the path existed before.
		case ADD, EDIT -> ERepositoryChangeType.EDIT;
		case DELETE -> ERepositoryChangeType.DELETE;
		};
	}
}

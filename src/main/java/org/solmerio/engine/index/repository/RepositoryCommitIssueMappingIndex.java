package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores a bidirectional mapping between commits and the IDs of issues mentioned in these commits.
 */
@Index(name = "repository-commit-by-issue", options = {
        EStorageOption.NO_ROLLBACK }, valueClasses = FirstLastCommit.class)
public class RepositoryCommitIssueMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/**
	 * Byte prefix used in keys that store the {@link FirstLastCommit} instances for issues.
	 */
	private static final byte[] FIRST_LAST_COMMIT_KEY_PREFIX = new byte[] { 'f' };

	/** Constructor. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the key that stores the {@link FirstLastCommit} instance for an issue. */
	private static byte[] makeFirstLastCommitKey(MelnevoIssueId id) {
		// The 'f' prefix keeps these entries apart from the 'c' and 'i' keys that the base class
		// writes into the same store.
		return ByteArrayUtils.concat(FIRST_LAST_COMMIT_KEY_PREFIX, StringUtils.stringToBytes(id.getInternalId()));
	}

	/** Returns the commits that mention the given {@code issue}. */
	public List<CommitDescriptor> getCommitsForIssue(MelnevoIssueId issue) throws StorageException {
		// Issues are looked up by their internal ID string, the same form that addRelations
		// stores.
		return getCommitsForId(issue.getInternalId());
	}

	/**
	 * @see #getCommitsForIssue(MelnevoIssueId)
	 */
	public SetMap<MelnevoIssueId, CommitDescriptor> getCommitsForIssues(List<MelnevoIssueId> issues)
			throws StorageException {
		// The result keys are rebuilt from the internal ID strings, so they are new
		// MelnevoIssueId instances.
		return getCommitsForIds(CollectionUtils.map(issues, MelnevoIssueId::getInternalId))
				.mapKeys(MelnevoIssueId::fromInternalId);
	}

	/** Returns the IDs of the issues mentioned in the given {@code commit}. */
	public List<MelnevoIssueId> getIssuesForCommit(CommitDescriptor commit) throws StorageException {
		List<String> idsForCommit = getIdsForCommit(commit);
		return convertToMelnevoIssueId(idsForCommit);
	}

	/** Converts internal issue IDs to {@link MelnevoIssueId IDs}. */
	private static List<MelnevoIssueId> convertToMelnevoIssueId(List<String> idsForCommit) {
		// A null list stays null instead of becoming an empty list.
		if (idsForCommit == null) {
			return null;
		}
		return CollectionUtils.map(idsForCommit, MelnevoIssueId::fromInternalId);
	}

	/**
	 * @see #getIssuesForCommit(CommitDescriptor)
	 */
	public List<List<MelnevoIssueId>> getIssuesForCommits(List<CommitDescriptor> commits) throws StorageException {
		// The result has one entry per commit, in the order of the commits, and an entry may be
		// null.
		return CollectionUtils.map(getIdsForCommits(commits), RepositoryCommitIssueMappingIndex::convertToMelnevoIssueId);
	}
	
	/** Stores the first and last commits for the issues in the given {@code issueCommitMap}. This replaces any existing values. */
	public void storeFirstAndLastCommitForIssues(Map<MelnevoIssueId, FirstLastCommit> issueCommitMap) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		for(Map.Entry<MelnevoIssueId, FirstLastCommit> entry: issueCommitMap.entrySet()) {
			// Each entry overwrites the stored value for its key without merging. Any merging with
			// existing first and last commits must happen before this call.
			values.add(makeFirstLastCommitKey(entry.getKey()), StorageUtils.serialize(entry.getValue())); 
		}
		store.put(values);
	}
	
	/** Returns the first and last commit for the issue in the given {@code issueId}. */
	public Optional<FirstLastCommit> getFirstAndLastCommitForIssue(MelnevoIssueId issueId) throws StorageException {
		// Exactly one key is requested, so index 0 always exists. A null element becomes an empty
		// Optional.
		return Optional.ofNullable(getFirstAndLastCommitsForIssues(Collections.singletonList(issueId)).get(0));
	}
	
	/** Returns the first and last commit for these issues. */
    public List<FirstLastCommit> getFirstAndLastCommitsForIssues(List<MelnevoIssueId> issueIds)
            throws StorageException {

        // The result is aligned by position with issueIds, and an element may be null. Callers zip
        // the two lists by position.
        List<byte[]> keys = CollectionUtils.map(issueIds, RepositoryCommitIssueMappingIndex::makeFirstLastCommitKey);
        List<byte[]> rawValues = store.get(keys);
        List<FirstLastCommit> firstAndLastCommits = new ArrayList<FirstLastCommit>();

        for (byte[] value : rawValues) {
            firstAndLastCommits.add((FirstLastCommit) StorageUtils.deserialize(value));
        }
        
        return firstAndLastCommits;
	}

	/** @see RepositoryCommitMappingIndexBase#addValues(SetMap) */
	public void addRelations(SetMap<CommitDescriptor, MelnevoIssueId> commitsToIssueIds) throws StorageException {
		// Issues are stored under their internal ID string, matching the lookups in
		// getCommitsForIssue.
		super.addValues(commitsToIssueIds.mapValues(MelnevoIssueId::getInternalId));
	}

}

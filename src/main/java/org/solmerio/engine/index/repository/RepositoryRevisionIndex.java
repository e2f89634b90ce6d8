package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to link repository revisions to commits. This index can be used when
 * you generate data from revision numbers (e.g. in test execution indices) and
 * need to link data to commit descriptors.
 * <p>
 * This index does not support rollbacks.
 * <p>
 * Furthermore, this index is not branched. If a revision entry exists for
 * multiple branches, all of them are returned. If the caller wants to
 * distinguish the branch it is interested in, the caller itself can handle the
 * uniqueness of returned candidates.
 * <p>
 * <b>WARNING:</b> This index does not perform any validation of the supplied
 * revisions.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { String.class,
				CommitDescriptor.class })
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "revisions";

	/** Separator between revision and repository identifier in keys. */
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	/** Constructor. */
	public RepositoryRevisionIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds new values to the index. Please note that you are free to use any
	 * String value as a revision input. Hence, the same values are going to be
	 * linked to the different branches due to the nature of this index (see
	 * class documentation). Existing values will be overwritten.
	 * 
	 * @param values
	 *            to be added. The revisions and repositories are stored in the
	 *            first pair list, the commit descriptors in the second. They are
	 *            assumed to match to each other.
	 */
	public void addValues(
			PairList<RevisionAndRepository, CommitDescriptor> values)
			throws StorageException {
		PairList<String, byte[]> valuesToStore = new PairList<>();

		for (int i = 0; i < values.size(); i++) {
			// Each (revision, repository) pair yields one key. Adding a pair that is already
			// stored replaces its commit.
			valuesToStore.add(createKey(values.getFirst(i)),
					StorageUtils.serialize(values.getSecond(i)));
		}

		store.putWithStrings(valuesToStore);
	}

	/**
	 * Set the single value for the revision. Existing values will be
	 * overwritten.
	 */
	public void setValue(RevisionAndRepository revisionAndRepository,
			CommitDescriptor commitDescriptor) throws StorageException {
		store.putWithString(createKey(revisionAndRepository),
				StorageUtils.serialize(commitDescriptor));
	}

	/** Create a key for a given revision. */
	private static String createKey(RevisionAndRepository revisionAndRepository) {
		// The key is revision + "~" + identifier. getCommits splits at the first "~", so a
		// revision must not contain "~", while the identifier may. For example, "abc~repo~x" is
		// read back as revision "abc" and identifier "repo~x".
		return revisionAndRepository.getRevision() + REVISION_REPOSITORY_SEPARATOR
				+ revisionAndRepository.getRepositoryIdentifier();
	}

	/**
	 * Get commit candidates for the given revision as a list. See class
	 * documentation for a discussion of candidates to be returned.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getCommits(
			String revision) throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();

		// The scan is by prefix, so revision "ab" also collects keys of revision "abc". The
		// exact-match filter below narrows the result.
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value)
					throws StorageException {
				String keyAsString = StringUtils.bytesToString(key);
				CommitDescriptor commit = StorageUtils.deserialize(value);

				// The limit of 2 keeps any further "~" inside the repository identifier.
				String[] splitKey = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2);
				String fullRevision = splitKey[0];
				String repositoryIdentifier = splitKey[1];
				result.add(commit,
						new RevisionAndRepository(fullRevision, repositoryIdentifier));
			}
		};

		// Scan all keys starting with the given revision
		store.scan(revision, callback);

		// Rethrows the first exception captured in the callback. It must come after the scan and
		// before the result is filtered.
		callback.throwCaughtException();

		/*
		 * If there is a commit for the exact revision string - match them. This
		 * might happen in the case, where the user provided a repository
		 * revision which is a valid prefix of another revision. In this case,
		 * only the exact matches are returned. If no such exact match is found,
		 * return all candidates.
		 */
		PairList<CommitDescriptor, RevisionAndRepository> exactMatches = result
				.filter((commit, revisionAndResult) -> revisionAndResult
						.getRevision().equals(revision));

		if (!exactMatches.isEmpty()) {
			return exactMatches;
		}

		// else give caller what we found
		return result;
	}

	/**
	 * Get the first (if any) commit for the given {@code revision}. See class
	 * documentation for disclaimers about this index.
	 */
	public Optional<CommitDescriptor> getFirstCommit(String revision)
			throws StorageException {
		// Candidates are sorted by CommitDescriptor's natural ordering and the smallest is
		// returned, after the exact-match preference of getCommits. The result is empty when no
		// key starts with the revision.
		return this.getCommits(revision).extractFirstList().stream().sorted()
				.findFirst();
	}

	/** Get all revisions from the index. */
	public Set<String> getAllRevisions() throws StorageException {
		Set<String> revisions = new HashSet<>();
		// An empty prefix scans every key. Synchronized because callbacks may run concurrently,
		// and several repositories can share a revision, which the set deduplicates.
		store.scanKeys(new byte[0], (key, value) -> {
			String keyAsString = StringUtils.bytesToString(key);
			String revision = keyAsString.split(REVISION_REPOSITORY_SEPARATOR,
					2)[0];
			synchronized (revisions) {
				revisions.add(revision);
			}
		});

		return revisions;
	}
	
	/** Explicitly references a revision and a repository from which the revision originates */
	public static class RevisionAndRepository {
		
		/** Revision */
		private final String revision;
		
		/** Repository identifier */
		private final String repositoryIdentifier;

		/** Constructor */
		public RevisionAndRepository(String revision, String repositoryIdentifier) {
			this.revision = revision;
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/** Get the revision */
		public String getRevision() {
			return revision;
		}

		/** Get the repository identifier */
		public String getRepositoryIdentifier() {
			return repositoryIdentifier;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "RevisionAndRepository{revision='" + revision + "', " +
					"repositoryIdentifier='" + repositoryIdentifier + "'}";
		}
	}
}

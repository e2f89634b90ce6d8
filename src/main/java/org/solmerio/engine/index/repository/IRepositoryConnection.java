package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Interface to be implemented by a repository. This interface is used by the
 * indexing service to abstract from the version control system and the
 * repository used to access the code.
 */
public interface IRepositoryConnection extends AutoCloseable {

	/**
	 * Constant to indicate that a timestamp of a commit is invalid, e.g., because
	 * it does not exist.
	 */
	long INVALID_TIMESTAMP = -1;

	/**
	 * Returns the default branch name of this repository. This is typically "trunk"
	 * for Subversion and "master" for Git.
	 * 
	 * @throws RepositoryException
	 *             in case of connectivity problems.
	 */
	String getDefaultBranchName() throws RepositoryException;

	/**
	 * Returns a textual description of how to locate the repository. This is used
	 * for error reporting / debugging.
	 * 
	 * @throws RepositoryException
	 *             in case of connectivity problems.
	 */
	String getLocationDescription() throws RepositoryException;

	/**
	 * Expands the commit tree. This method is called in a loop to retrieve all
	 * commits between lastSyncedCommit and endCommit by paging through the commits.
	 * 
	 * @param commitTree
	 *            the tree to which the commits must be added.
	 * @return <code>true</code> if there are more commit logs to get, <code>false
	 *         </code> if requested commit logs were retrieved successfully or the
	 *         endCommit was reached.
	 * @throws RepositoryException
	 *             in case of problems with connectivity.
	 */
	boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException;

	/**
	 * Returns a changeset list describing the differences between the two
	 * revisions. The revision objects need to be recorded at some point before by
	 * {@link #expandCommitTree} (conforming to the pattern this method is called,
	 * because of paging). Can be <code>null</code> in case the repository does not
	 * record changes between successive revisions at all, in which case a full crawl
	 * is needed.
	 * 
	 * @throws RepositoryException
	 *             in case of problems with connectivity.
	 */
	@Nullable
	RepositoryChangeSet getChangeSet(CommitTreeRevision previousRevision, CommitTreeRevision currentRevision)
			throws RepositoryException;

	/**
	 * Returns the elements contained in the repository at the given revision. The
	 * path separator must be "/" also for Windows repositories. The elements may
	 * not start with "/".
	 * 
	 * @throws RepositoryException
	 *             in case of problems with connectivity.
	 */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Provides (uncompressed) contents for the items formerly retrieved by {@link #crawl(CommitTreeRevision)}. This
	 * method must contain the content for the latest revision, e.g., if something was created in r1 and modified in r2.
	 * This method must not fail in case an element might not exist in the requested {@link CommitTreeRevision}, but the
	 * result must be <code>null</code> in this case.
	 * 
	 * @param pathsToServe
	 *            the paths to the items that should be served.
	 * @param revision
	 *            the revision for which the content should be returned.
	 * @return a list of byte arrays (or null if the element does not exist)
	 *         containing the contents associated with all elements listed in
	 *         <code>pathsToServe</code>, in the exact order of elements in
	 *         <code>pathsToServe</code>. For empty elements (directories),
	 *         implementations must return an empty byte array.
	 * @throws RepositoryException
	 *             in case of problems obtaining data from the repository.
	 */
	List<byte[]> getContent(List<String> pathsToServe, CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Returns true if the given file name is considered code.
	 */
	boolean isIncluded(String uniformPath);

	/**
	 * Returns true if the given file path is considered test code.
	 */
	boolean isTestCode(String path);

	/**
	 * Returns the ID of this connection.
	 */
	String getConnectionIdentifier();

	/** Closes the connection. */
	@Override
	void close() throws RepositoryException;

	/**
	 * Extracts the author and commit message for the given revision. In the case of
	 * commit squashing, the user may need to review multiple commits. In case the
	 * review generation may not work correctly (e.g. squashed commits on SVN),
	 * implementers can retrieve commit messages from the given revisions. The given
	 * revisions are sorted by timestamp in ascending order. Callers of this method
	 * must handle the case where the connection is no longer available or did not
	 * index commit messages.
	 * 
	 * @throws RepositoryException
	 */
	Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision last, List<CommitTreeRevision> whole)
			throws RepositoryException;

	/**
	 * Extracts the email for the given revision. Callers of this method must handle
	 * the case where the connection is no longer available.
	 * 
	 * @throws RepositoryException
	 */
	@Nullable
	String getEmail(CommitTreeRevision last, List<CommitTreeRevision> whole) throws RepositoryException;

	/**
	 * Whether content should be cached.
	 */
	default boolean shouldCacheContent() {
		// Off by default; connections override this to enable caching.
		return false;
	}

	/**
	 * @return an identifier for the revision
	 */
	default String getRevisionIdentifier(CommitTreeRevision revision) {
		// By default the identifier is whatever the revision's toString returns.
		return revision.toString();
	}

	/**
	 * Whether the communication system that serves this repository supports pull
	 * request-like entities and thus can utilize functionality that otherwise would
	 * need to be configured through a "pull-requests" attribute, e.g. determining
	 * forkpoints and file renames of feature branches and identifying authors from
	 * provider information.
	 *
	 * @return true if pull requests are supported, false otherwise.
	 */
	boolean shouldInheritForkInformation();

	/**
	 * How often polling requests should be made.
	 */
	 int getPollingIntervalSeconds();

	/** Returns true if this repository is a {@code Code} repository, false for {@code Code-Snapshot} repositories */
	default boolean isCodeRepository() {
		// True by default; snapshot connections must override this to return false.
		return true;
	}

	/** Whether this connection supports skipping. */
	boolean supportsSkipping();
}

package org.solmerio.engine.service.authentication;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index for authenticated sessions.
 */
@Index(name = SessionIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED })
public class SessionIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index in the file system. */
	public static final String INDEX_NAME = "sessions";

	/**
	 * Creates a new and empty index.
	 */
	public SessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Removes all sessions belonging to the given users. Sessions must be stored in the format <user>:<session-token>
	 *
	 * @return The removed sessions
	 */
	public List<String> removeTokensForUsers(Collection<String> usernames) throws StorageException {
		List<String> userTokenPrefixes = CollectionUtils.map(usernames, username -> username + ":");

		List<String> tokensToDelete = getEntriesStartingWith(userTokenPrefixes).getFirstList();
		removeValues(tokensToDelete);
		return tokensToDelete;
	}
}

package org.solmerio.engine.service.authentication;

import jakarta.ws.rs.Path;

import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Service allowing user access key administration.
 */
@Path("api/users/{user}/access-key")
public class AccessKeyService extends ApiBase implements AccessKeyServiceApi {

	@Override
	public String getAccessKey(String userName) throws StorageException {
		// A user without a stored key gets an empty string, as the API promises, never null.
		return Optional.ofNullable(getIndex().getValue(userName)).orElse("");
	}

	@Override
	public String createNewRandomAccessKey(String userName) throws StorageException {
		return createNewRandomAccessKey(userName, getIndex(), serviceInfo.getMessageBroker());
	}

	/**
	 * Creates a new random access key, registers it with the given {@link AccessKeyIndex} and clears the access token
	 * cache necessary for the new access key to become operative in the light of caching.
	 */
	public static String createNewRandomAccessKey(String userName, AccessKeyIndex index,
			IMessageBroker messageBroker) throws StorageException {
		// Produces a new 32-character key; any earlier key for the user is replaced in the index.
		String newAccessKey = SecurityUtils.getRandomString(32);
		index.setValue(userName, newAccessKey);
		// Runs after the index write so that cached tokens built from the old key are dropped and
		// later lookups see the new one.
		AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);
		return newAccessKey;
	}

	@Override
	public void removeAccessKey(String userName) throws StorageException {
		getIndex().removeValue(userName);
		// Cleared after removal so a cached token for the revoked key stops working.
		AuthenticationRequestHandler.clearAccessTokenCache(serviceInfo.getMessageBroker());
	}

	/** Opens the access key index. */
	private AccessKeyIndex getIndex() throws StorageException {
		return openGlobalIndex(AccessKeyIndex.class);
	}
}

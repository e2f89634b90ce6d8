package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the GitHub OAuth token of each user that logged in via GitHub, keyed by lowercase username. The index is
 * encrypted, as the tokens grant access to GitHub.
 */
@Index(name = OAuthTokenIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED })
public class OAuthTokenIndex extends SerializationBasedValueIndex<OAuthTokenIndex.OAuthToken> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "github-oauth-tokens";

	/** Constructor. */
	public OAuthTokenIndex(IStore store) {
		super(store);
	}

	/** Returns the token of the user. */
	public Optional<OAuthToken> getUserOAuthToken(String username) throws StorageException {
		return Optional.ofNullable(getValue(username.toLowerCase()));
	}

	/** Stores the token of the user, replacing an earlier one. */
	public void setUserOAuthToken(OAuthToken token) throws StorageException {
		setValue(token.getUsername().toLowerCase(), token);
	}

	/** Removes the token of the user. */
	public void removeToken(String username) throws StorageException {
		removeValue(username.toLowerCase());
	}

	/** The OAuth token of a GitHub user. */
	public static class OAuthToken implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The token. */
		@JsonProperty("token")
		private final String token;

		/** The login of the GitHub user. */
		@JsonProperty("username")
		private final String username;

		public OAuthToken(String token, String username) {
			this.token = token;
			this.username = username;
		}

		/** Returns the token. */
		public String getToken() {
			return token;
		}

		/** Returns the login of the GitHub user. */
		public String getUsername() {
			return username;
		}
	}
}

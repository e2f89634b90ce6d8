package com.melnevo.core.authenticate.openid;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the OpenID Connect login data (subject and session ID) of each user, so that a back-channel logout can find
 * the user to log out. Keyed by lowercase username.
 */
@Index(name = OpenIdSessionIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED })
public class OpenIdSessionIndex extends SerializationBasedValueIndex<OpenIdSessionIndex.LoginData>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "openid-sessions";

	/** Constructor. */
	public OpenIdSessionIndex(IStore store) {
		super(store);
	}

	/** Stores the login data of the user, replacing earlier data. */
	public void storeLoginDataForUser(String username, LoginData loginData) throws StorageException {
		setValue(username.toLowerCase(), loginData);
	}

	/** Returns the user whose login had the given subject. */
	public Optional<String> getUserForSub(String sub) throws StorageException {
		return findUser(sub, true);
	}

	/** Returns the user whose login had the given session ID. */
	public Optional<String> getUserForSid(String sid) throws StorageException {
		return findUser(sid, false);
	}

	/** Returns the user whose login data has the given subject or session ID. */
	private Optional<String> findUser(String value, boolean bySub) throws StorageException {
		PairList<String, LoginData> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			LoginData loginData = entries.getSecond(i);
			if (Objects.equals(value, bySub ? loginData.sub : loginData.sid)) {
				return Optional.of(entries.getFirst(i));
			}
		}
		return Optional.empty();
	}

	/** Removes the login data of the user. */
	public void removeDataByUsername(String username) throws StorageException {
		removeValue(username.toLowerCase());
	}

	/** The data of an OpenID Connect login. */
	public static class LoginData implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The subject claim. */
		@JsonProperty("sub")
		public final String sub;

		/** The session ID claim. */
		@JsonProperty("sid")
		public final String sid;

		/** The name of the OpenID Connect option used for the login. */
		@JsonProperty("authenticatorName")
		public final String authenticatorName;

		public LoginData(String sub, String sid, String authenticatorName) {
			this.sub = sub;
			this.sid = sid;
			this.authenticatorName = authenticatorName;
		}
	}
}

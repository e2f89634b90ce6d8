package com.melnevo.index.repository.git.bitbucket.cloud;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The installations of the Bitbucket Cloud app, by their client key. Each holds the secret shared with Bitbucket,
 * with which Bitbucket signs its requests; the index is therefore encrypted.
 */
@Index(name = BitbucketCloudInstallationIndex.INDEX_NAME, options = {
		EStorageOption.ENCRYPTED }, valueClasses = BitbucketCloudInstallationIndex.BitbucketInstallation.class)
public class BitbucketCloudInstallationIndex
		extends SerializationBasedValueIndex<BitbucketCloudInstallationIndex.BitbucketInstallation>
		implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "bitbucket-cloud-installations";

	/** Constructor. */
	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/** Stores (or replaces) the installation. */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		setValue(installation.getClientKey(), installation);
	}

	/** Removes the installation. */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		removeValue(installation.getClientKey());
	}

	/** Returns the installation with the client key, or null. */
	public @Nullable BitbucketInstallation getInstallation(String clientKey) throws StorageException {
		return getValue(clientKey);
	}

	/** An installation of the app, as sent by Bitbucket Cloud in the installed and uninstalled events. */
	public static class BitbucketInstallation implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Identifies the installation; the issuer of the tokens Bitbucket signs for it. */
		@JsonProperty("clientKey")
		private String clientKey;

		/** The secret with which the tokens of the installation are signed. */
		@JsonProperty("sharedSecret")
		private String sharedSecret;

		/** The URL of the Bitbucket API. */
		@JsonProperty("baseApiUrl")
		private String baseApiUrl;

		/** The user or workspace that installed the app. */
		@JsonProperty("principal")
		private Principal principal;

		/** @see #clientKey */
		public String getClientKey() {
			return clientKey;
		}

		/** @see #sharedSecret */
		public String getSharedSecret() {
			return sharedSecret;
		}

		/** @see #baseApiUrl */
		public String getBaseApiUrl() {
			return baseApiUrl;
		}

		/** Returns the name of the user or workspace that installed the app (null if not sent). */
		public @Nullable String getInstallationUsername() {
			if (principal == null) {
				return null;
			}
			return principal.username;
		}
	}

	/** The user or workspace that installed the app. */
	public static class Principal implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The user name (or workspace slug). */
		@JsonProperty("username")
		private String username;

		/** The UUID. */
		@JsonProperty("uuid")
		private String uuid;
	}
}

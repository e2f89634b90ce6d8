package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import org.solmerio.engine.persistence.store.StorageException;

/** Utilities for the Bitbucket Cloud app. */
public class BitbucketCloudUtils {

	private BitbucketCloudUtils() {
		// utility class
	}

	/**
	 * Removes the cached access token of the installation (of the user or workspace with the client key), as the
	 * installation no longer grants access.
	 */
	public static void removeInstallationToken(AccessTokenIndex accessTokenIndex, String installationUsername,
			String clientKey) throws StorageException {
		accessTokenIndex.removeValue(getInstallationTokenKey(installationUsername, clientKey));
	}

	/** Returns the key under which the access token of the installation is cached. */
	public static String getInstallationTokenKey(String installationUsername, String clientKey) {
		return "bitbucket-cloud-installation:" + clientKey + ":" + installationUsername;
	}
}

package com.melnevo.index.repository.artifact_store.artifactory;

import java.io.Serializable;

/**
 * An archive in the folder of an Artifactory repository that a connector reads; each archive is a commit.
 *
 * @param path      the path of the archive relative to the folder, which is the revision of its commit.
 * @param timestamp the time of its commit: when the archive was last modified, or just after the previous commit.
 * @param size      the size in bytes.
 * @param sha1      the SHA-1 checksum the repository lists for it.
 */
public record ArtifactoryArchive(String path, long timestamp, long size, String sha1) implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;
}

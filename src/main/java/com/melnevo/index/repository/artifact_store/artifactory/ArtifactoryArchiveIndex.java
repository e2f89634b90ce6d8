package com.melnevo.index.repository.artifact_store.artifactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The archives of an Artifactory repository that its connector has read, by their paths: each was committed once, at
 * its timestamp. Each repository has its own instance, named after its identifier. The index is not rolled back: the
 * commit tree is, and the archives of the commits rolled back are stored again when they are committed anew.
 */
@Index(name = "(dynamic)", options = EStorageOption.NO_ROLLBACK, valueClasses = ArtifactoryArchive.class)
public class ArtifactoryArchiveIndex extends ProjectIndexWithDynamicNameBase {

	/** Constructor. */
	public ArtifactoryArchiveIndex(IStore store) {
		super(store);
	}

	/** Stores the archive under its path. */
	public void storeArchive(ArtifactoryArchive archive) throws StorageException {
		store.putWithString(archive.path(), StorageUtils.serialize(archive));
	}

	/** Returns the archive with the given path, or null if it was not read. */
	public ArtifactoryArchive getArchive(String path) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(path));
	}

	/** Returns the archives read as text: one line per archive, in the order of their commits. */
	public String getStoredDebugInfo() throws StorageException {
		List<ArtifactoryArchive> archives = new ArrayList<>(
				StorageUtils.deserializeValues(StorageUtils.listStringKeysAndValues(store).extractSecondList()));
		archives.sort(Comparator.comparingLong(ArtifactoryArchive::timestamp));
		StringBuilder info = new StringBuilder();
		for (ArtifactoryArchive archive : archives) {
			info.append(archive.path()).append(" committed at ").append(Instant.ofEpochMilli(archive.timestamp()))
					.append(", ").append(archive.size()).append(" bytes, SHA-1 ").append(archive.sha1()).append('\n');
		}
		return info.toString();
	}
}

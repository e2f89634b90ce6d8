package com.melnevo.index.testimpact;

import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the result of each test minimization job of a project: its test clusters in the order of their
 * positions, which count from 0.
 */
@Index(name = TestMinimizationJobResultIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class TestMinimizationJobResultIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "test-minimization-job-results";

	/** Constructor. */
	public TestMinimizationJobResultIndex(IStore store) {
		super(store);
	}

	/** Stores the cluster at the given position of the job's result. */
	public void putToResultAt(String jobId, int position, PrioritizableTestCluster cluster) throws StorageException {
		store.put(makeKey(jobId, position), StorageUtils.serialize(cluster));
	}

	/** Returns an iterator over the clusters of the job's result, in the order of their positions. */
	public StorageIterator<PrioritizableTestCluster> queryResults(String jobId) {
		return new StorageIterator<>() {

			/** The position of the next cluster. */
			private int position = 0;

			/** The serialized next cluster, if already read. */
			private byte[] next = null;

			@Override
			public boolean hasNext() throws StorageException {
				if (next == null) {
					next = store.get(makeKey(jobId, position));
				}
				return next != null;
			}

			@Override
			public PrioritizableTestCluster next() throws StorageException {
				if (!hasNext()) {
					throw new StorageException("No further result for job " + jobId);
				}
				PrioritizableTestCluster cluster = StorageUtils.deserialize(next);
				next = null;
				position++;
				return cluster;
			}
		};
	}

	/** Removes the result of the job. */
	public void clearResult(String jobId) throws StorageException {
		store.removeByPrefix(makePrefix(jobId));
	}

	/** Returns the prefix of the keys of the job's result. */
	private static byte[] makePrefix(String jobId) {
		return (jobId + "\0").getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the key of the given position of the job's result. */
	private static byte[] makeKey(String jobId, int position) {
		return (jobId + "\0" + String.format("%010d", position)).getBytes(StandardCharsets.UTF_8);
	}
}

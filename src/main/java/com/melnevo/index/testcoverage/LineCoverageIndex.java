package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The line coverage of the files by coverage partition and uniform path. */
@Index(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = LineCoverageInfo.class)
public class LineCoverageIndex extends PartitionedIndexBase<LineCoverageInfo> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/** Returns the coverage of the file in each partition, index for index (<code>null</code> if it has none). */
	public List<LineCoverageInfo> getAllCoverageForFile(List<String> partitions, UniformPath uniformPath)
			throws StorageException {
		return getValues(partitions.stream().map(partition -> new PartitionAndPath(partition, uniformPath)).toList());
	}

	/** Returns the coverage of the files in the partition, index for index (<code>null</code> if missing). */
	public List<LineCoverageInfo> getCoverageInfos(String partition, Collection<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/** Replaces the coverage of the partition by the given coverage of the files (empty to remove the partition). */
	public void replacePartition(String partition, PairList<String, LineCoverageInfo> coverage)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			if (key.startsWith(partition + PARTITION_SEPARATOR)) {
				keys.add(key);
			}
		}
		store.removeWithStrings(keys);
		setValues(partition, coverage);
	}
}

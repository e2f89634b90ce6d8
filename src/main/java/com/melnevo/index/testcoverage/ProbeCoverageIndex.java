package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The probe coverage (e.g. MC/DC) of the files by coverage partition and uniform path. */
@Index(name = ProbeCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ProbeCoverageInfo.class)
public class ProbeCoverageIndex extends PartitionedIndexBase<ProbeCoverageInfo> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "probe-coverage";

	/** Constructor. */
	public ProbeCoverageIndex(IStore store) {
		super(store);
	}

	/** Returns the coverage of the file in each partition, index for index (<code>null</code> if it has none). */
	public List<ProbeCoverageInfo> getAllCoverageForFile(List<String> partitions, UniformPath uniformPath)
			throws StorageException {
		return getValues(partitions.stream().map(partition -> new PartitionAndPath(partition, uniformPath)).toList());
	}
}

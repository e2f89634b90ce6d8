package com.melnevo.index.external;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Stores the partitions of a project's external uploads with the kinds of data uploaded into each. */
@Index(name = ExternalAnalysisPartitionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = HashSet.class)
public class ExternalAnalysisPartitionIndex extends SerializationBasedValueIndex<HashSet<String>>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-analysis-partitions";

	/** Data kind of line coverage uploads. */
	public static final String COVERAGE_DATA_KIND = "line-coverage";

	/** Maximal length of a partition name. */
	private static final int MAX_PARTITION_NAME_LENGTH = 256;

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/**
	 * Checks that the (trimmed) partition name is not empty, not too long and holds no control characters.
	 *
	 * @throws BadRequestException
	 *             if the name is not valid.
	 */
	public static void validatePartitionName(String partition) {
		if (StringUtils.isEmpty(partition)) {
			throw new BadRequestException("Partition name must not be empty.");
		}
		if (partition.length() > MAX_PARTITION_NAME_LENGTH) {
			throw new BadRequestException(
					"Partition name must not be longer than " + MAX_PARTITION_NAME_LENGTH + " characters.");
		}
		if (partition.chars().anyMatch(Character::isISOControl)) {
			throw new BadRequestException("Partition name must not contain control characters.");
		}
	}

	/** Records that data of the kinds was uploaded into the partition. */
	public void addDataKinds(String partition, Set<String> dataKinds) throws StorageException {
		HashSet<String> kinds = new HashSet<>(dataKinds);
		setOrMergeValue(partition, kinds, (first, second) -> {
			HashSet<String> merged = new HashSet<>(first);
			merged.addAll(second);
			return merged;
		});
	}

	/** Returns all partitions. */
	public List<String> getPartitions() throws StorageException {
		return getAllKeys();
	}

	/** Returns the partitions into which line coverage was uploaded. */
	public List<String> getCoveragePartitions() throws StorageException {
		List<String> result = new ArrayList<>();
		getAllEntries().forEach((partition, kinds) -> {
			if (kinds.contains(COVERAGE_DATA_KIND)) {
				result.add(partition);
			}
		});
		return result;
	}
}

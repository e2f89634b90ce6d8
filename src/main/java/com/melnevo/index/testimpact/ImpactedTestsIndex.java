/*
 * Stores one impact reason per test, keyed by partition and uniform path. getAllImpactedTests
 * lists every raw key in the store, turns each into a partition and path, fetches all reasons in a
 * single batch read, and returns each test that has a reason.
 */
package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** The impacted tests with the reasons of their impact, by partition and uniform path. */
@Index(name = ImpactedTestsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ImpactReason.class)
public class ImpactedTestsIndex extends PartitionedIndexBase<ImpactReason> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "impacted-tests";

	/** Constructor. */
	public ImpactedTestsIndex(IStore store) {
		super(store);
	}

	/** Returns all impacted tests with their reasons. */
	public Map<PartitionAndPath, ImpactReason> getAllImpactedTests() throws StorageException {
		List<PartitionAndPath> tests = new ArrayList<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			// parseKey turns the raw string key back into its partition and uniform path.
			tests.add(parseKey(key));
		}
		// The reasons come back index for index with the tests, which lets the loop below pair
		// them by position.
		List<ImpactReason> reasons = getValues(tests);
		Map<PartitionAndPath, ImpactReason> result = new HashMap<>();
		for (int i = 0; i < tests.size(); i++) {
			// Keys whose value reads as null are left out, so every returned test has a reason.
			if (reasons.get(i) != null) {
				result.put(tests.get(i), reasons.get(i));
			}
		}
		return result;
	}
}

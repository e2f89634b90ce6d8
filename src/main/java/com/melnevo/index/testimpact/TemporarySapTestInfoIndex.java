package com.melnevo.index.testimpact;

import jakarta.ws.rs.BadRequestException;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Holds the manual SAP tests of all projects, running and finished ones, until their coverage was picked up. The key is
 * the project, the SAP user and the start time of the test.
 */
@Index(name = TemporarySapTestInfoIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TemporarySapTestInfoIndex extends SerializationBasedValueIndex<ManualSapTestInfo> implements IGlobalIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "temporary-sap-test-info";

	/** Constructor. */
	public TemporarySapTestInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the prefix of the keys of all tests of the project and SAP user of the given test. */
	public static String makeKeyPrefix(ManualSapTestInfo testInfo) {
		return testInfo.getProjectId() + ManualSapTestInfo.KEY_SEPARATOR + testInfo.getExecutingUser()
				+ ManualSapTestInfo.KEY_SEPARATOR;
	}

	/** Returns the tests under the key prefix that were not stopped yet. */
	public List<ManualSapTestInfo> getUnfinishedTestsStartingWith(String keyPrefix) throws StorageException {
		return getEntriesStartingWith(keyPrefix).getSecondList().stream().filter(info -> !info.isFinished()).toList();
	}

	/**
	 * Updates the running test of the project and SAP user of the given information with its values, pausing or
	 * stopping its timer as asked, and returns the stored test.
	 *
	 * @throws BadRequestException
	 *             if the user runs no test in the project.
	 */
	public synchronized ManualSapTestInfo update(ManualSapTestInfo update, boolean pause, boolean finish)
			throws StorageException {
		for (Pair<String, ManualSapTestInfo> entry : getEntriesStartingWith(makeKeyPrefix(update))) {
			ManualSapTestInfo testInfo = entry.getSecond();
			if (!testInfo.isFinished()) {
				testInfo.update(update, pause, finish, System.currentTimeMillis());
				setValue(entry.getFirst(), testInfo);
				return testInfo;
			}
		}
		throw new BadRequestException("No running SAP test of user " + update.getExecutingUser() + ".");
	}
}

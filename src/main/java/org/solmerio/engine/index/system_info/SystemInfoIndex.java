package org.solmerio.engine.index.system_info;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link IGlobalIndex} to store information about the system centrally,
 * shared across multiple processes. This information include the load on the
 * machine and such.
 * <p>
 * A {@link SystemInfoFragmentBase} stores some information about the system and
 * the process that collected this information. The key in this index has the
 * following structure:
 * <code>${ProcessId}###${FragmentType}</code>.
 */
@Index(name = SystemInfoIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class SystemInfoIndex extends IndexBase implements IGlobalIndex {

	/** Index name for global store */
	public static final String INDEX_NAME = "system-info";

	/** Separator used to divide the string keys. */
	private static final String SEPARATOR = "###";

	/** Creates a new {@link SystemInfoIndex}. */
	public SystemInfoIndex(IStore store) {
		super(store);
	}

	/** Inserts or updates the given {@link SystemInfoFragmentBase}. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		store.putWithString(makeKey(fragment), StorageUtils.serialize(fragment));
	}

	/**
	 * Returns list of {@link SystemInfoFragmentBase} that are fresh. These fragments
	 * are those that are recently updated, and also those that their owner process
	 * is recently updated.
	 */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		Instant now = DateTimeUtils.now();

		List<SystemInfoFragmentBase> fragments = StorageUtils
				.deserializeValues(StorageUtils.listStringKeysAndValues(store).extractSecondList());

		Set<String> processesWithUpdatedFragment = fragments.stream()
				.filter(SystemInfoFragmentBase::isUpdatedAtLeastDaily).filter(info -> info.isUpToDate(now))
				.map(SystemInfoFragmentBase::getProcessId).collect(Collectors.toSet());

		return CollectionUtils.filter(fragments,
				fragment -> processesWithUpdatedFragment.contains(fragment.getProcessId()) && fragment.isUpToDate(now));
	}

	/** Creates the key of the given fragment. */
	private static String makeKey(SystemInfoFragmentBase fragment) {
		return fragment.getProcessId() + SEPARATOR + fragment.getClass().getSimpleName();
	}

	/** Removes all entries related to the given process. */
	public void removeEntries(String processId) throws StorageException {
		// The separator keeps entries of processes whose ID only starts with the given one
		store.removeByPrefix(StringUtils.stringToBytes(processId + SEPARATOR));
	}
}

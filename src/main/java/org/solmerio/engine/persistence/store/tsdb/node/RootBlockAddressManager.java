package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;

/**
 * Class to manage the TSDB root block addresses. This class holds a lock for
 * root block addresses, and allows for resetting the root block address after
 * all B-Tree operations initiated from that root block have been finished.
 *
 * As such, it is acquired when a tree is opened, and released when this is no
 * longer the case (i.e. tree was closed or when a new root block is written).
 */
public class RootBlockAddressManager {

	/** Map which contains lock counts for the block addresses. */
	private final Map<Long, AddressLockData> lockDatas = new LinkedHashMap<>();

	/** The table id. */
	private final long tableId;

	/** The block layer. */
	private final IBlockAccessLayer blockLayer;

	/** Persister for root block addresses. */
	private final IRootBlockPersister rootBlockPersister;

	/** Address of the table root block (thread safe wrapper). */
	private final AtomicLong rootBlockAddress;

	/** Global barrier to coordinate global locks. */
	private final GlobalRootBlockBarrier globalBarrier;

	/** Constructor. */
	public RootBlockAddressManager(long tableId, long rootBlockAddress, IBlockAccessLayer blockLayer,
			IRootBlockPersister rootBlockPersister, GlobalRootBlockBarrier globalBarrier) {
		this.tableId = tableId;
		this.rootBlockAddress = new AtomicLong(rootBlockAddress);
		this.blockLayer = blockLayer;
		this.rootBlockPersister = rootBlockPersister;
		this.globalBarrier = globalBarrier;
	}

	/** Returns the table root block address. */
	public long getRootBlockAddress() {
		return rootBlockAddress.get();
	}

	/** Returns the table id. */
	public long getTableId() {
		return tableId;
	}

	/**
	 * Creates a B-tree on the current (resolved) root block address and locks
	 * that address.
	 */
	public synchronized BTree createBTree(boolean isMetaDataTree) {
		while (true) {
			// Retrieve address (atomic and thread safe)
			long addressToLock = blockLayer.resolveBlockAddress(getRootBlockAddress());

			// Now lock, and check whether address is still valid.
			// The check prevents new lock requests on an "old" root address.
			lock(addressToLock);

			// The address is resolved again after locking. If the root moved in between, the lock
			// is released and the loop retries, so no tree is built on an outdated address.
			long currentAddress = blockLayer.resolveBlockAddress(getRootBlockAddress());
			if (currentAddress == addressToLock) {
				return new BTree(tableId, blockLayer, addressToLock, this, isMetaDataTree);
			}

			release(addressToLock);
		}

	}

	/** Locks the specified address. */
	private void lock(long address) {
		// The first lock on an address also takes a global barrier lock. It is held until the
		// entry is removed in releaseUnlockedOldAddresses.
		lockDatas.computeIfAbsent(address, x -> new AddressLockData(//
				globalBarrier.lockOperation())).lockCount++;
	}

	/**
	 * Persists the given root block address and sets it as the current one.
	 */
	public synchronized void updateRootBlockAddress(long rootBlockAddress) throws StorageException {
		// Write into repository
		rootBlockPersister.storeRootBlock(tableId, rootBlockAddress);

		// Set on global level
		this.rootBlockAddress.set(rootBlockAddress);
	}

	/**
	 * Release the root block address.
	 */
	synchronized void release(long address) {
		AddressLockData lockData = lockDatas.get(address);
		if (lockData == null || lockData.lockCount <= 0) {
			// A release must pair with an earlier lock of the same address.
			throw new AssertionError("Trying to release a lock that was not locked before!");
		}
		lockData.lockCount--;

		// Entries are in insertion order, oldest first. Scanning stops at the first address still
		// locked, so a newer unlocked address waits until all older ones are freed.
		releaseUnlockedOldAddresses();
	}

	/**
	 * Removes old root block addresses from the map, if their lock has been
	 * removed, and all older entries have been removed before. Additionally,
	 * finalizes locks by:
	 *
	 * <ul>
	 * <li>invalidating blocks</li>
	 * <li>running release actions</li>
	 * <li>unlocking root block at {@link GlobalRootBlockBarrier}</li>
	 * </ul>
	 */
	private void releaseUnlockedOldAddresses() {
		Iterator<Map.Entry<Long, AddressLockData>> iterator = lockDatas.entrySet().iterator();
		while (iterator.hasNext()) {
			AddressLockData lockData = iterator.next().getValue();
			if (lockData.lockCount > 0) {
				return;
			}
			// The entry is removed before its invalidations and actions run.
			iterator.remove();
			if (lockData.invalidationAddresses != null) {
				blockLayer.invalidateBlocks(lockData.invalidationAddresses);
			}
			if (lockData.releaseActions != null) {
				lockData.releaseActions.forEach(Runnable::run);
			}
			// Unlocking the global token may run finish actions registered at the barrier.
			lockData.globalToken.unlock();
		}
	}

	/**
	 * Store addresses which will be invalidated ("deleted") once the last lock on
	 * that address is removed. Must be called after acquiring a lock for the table
	 * root lock BEFORE it is released, else an exception is thrown.
	 */
	synchronized void addInvalidationAddressOnLastRelease(long lockedAddress, Collection<Long> addressesToInvalidate) {
		AddressLockData lockData = lockDatas.get(lockedAddress);
		// The address must be locked, or the addresses could never be invalidated.
		if (lockData == null || lockData.lockCount <= 0) {
			throw new AssertionError("Trying to add addresses to a lock that was not locked before!");
		}

		lockData.addInvalidationAddresses(addressesToInvalidate);
	}

	/**
	 * Add an action which is run once the last lock for that block is removed.
	 */
	synchronized void addActionOnLastRelease(long lockedAddress, Runnable action) {
		AddressLockData lockData = lockDatas.get(lockedAddress);
		if (lockData == null || lockData.lockCount <= 0) {
			throw new AssertionError("Trying to add addresses to a lock that was not locked before!");
		}

		lockData.addReleaseAction(action);
	}

	/** Reloads and resolves the current table root block address. */
	public void refreshAndResolveAddress() {
		// Get current address
		long currentAddress = rootBlockAddress.get();
		// Resolving may yield a different address than the one stored.
		long resolvedAddress = blockLayer.resolveBlockAddress(currentAddress);

		// compareAndSet below leaves the value alone if updateRootBlockAddress changed it in the
		// meantime.
		if (resolvedAddress == currentAddress) {
			return;
		}

		// Only update if the address was not changed in the meantime
		rootBlockAddress.compareAndSet(currentAddress, resolvedAddress);
	}

	/** Data for a lock. */
	private static class AddressLockData {

		/** The lock count. */
		private int lockCount = 0;

		/** The global lock token. */
		private final GlobalRootBlockBarrier.GlobalLockToken globalToken;

		/** Addresses for invalidation. */
		private List<Long> invalidationAddresses;

		/** Release actions. */
		private List<Runnable> releaseActions;

		/** Constructor. */
		private AddressLockData(GlobalRootBlockBarrier.GlobalLockToken globalToken) {
			this.globalToken = globalToken;
		}

		/** Add invalidation addresses. */
		private synchronized void addInvalidationAddresses(Collection<Long> addressesToInvalidate) {
			// The list is created on first use, and null means there is nothing to invalidate.
			if (invalidationAddresses == null) {
				invalidationAddresses = new ArrayList<>();
			}
			invalidationAddresses.addAll(addressesToInvalidate);
		}

		/** Add a release action. */
		private synchronized void addReleaseAction(Runnable action) {
			if (releaseActions == null) {
				releaseActions = new ArrayList<>();
			}
			releaseActions.add(action);
		}

	}

	/** Interface to persist root block addresses. */
	@FunctionalInterface
	public interface IRootBlockPersister {
		/** Store the updated root block address. */
		void storeRootBlock(long tableId, long rootBlockAddress) throws StorageException;
	}

}

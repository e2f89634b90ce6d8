package org.solmerio.engine.index.migration;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.annotation.ClassIndexUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Container class for all active {@link IStorageMigrator} registered with the application.
 * <p>
 * New migrators can be registered directly with this class, e.g. via {@link #registerGlobalMigrator(String, IStorageMigrator)} or
 * {@link #registerProjectMigrator(String, IStorageMigrator)}. More conveniently, they can be registered as a package visible implementation of
 * either the {@link ISingleStoreMigrator} or {@link IMultiStoreMigrator} interfaces.
 */
public class StorageMigrationRegistry {

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static StorageMigrationRegistry instance;

    /**
     * Global migrators indexed by the storage system version they change.
     */
    private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> globalMigrators = new TwoDimHashMap<>();

    /** The stores output by the migration. */
    private final SetMap<EStorageSystemVersion, String> globalOutputStores = new SetMap<>();

    /** The stores input by the migration. */
    private final SetMap<EStorageSystemVersion, String> globalInputStores = new SetMap<>();

    /**
     * Project migrators indexed by the storage system version they change.
     */
    private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> projectMigrators = new TwoDimHashMap<>();

    /** The stores output by the migration. */
    private final SetMap<EStorageSystemVersion, String> projectOutputStores = new SetMap<>();

    /** The stores input by the migration. */
    private final SetMap<EStorageSystemVersion, String> projectInputStores = new SetMap<>();

    /** Register of all store renamings indexed by the storage system version they change. */
    private final TwoDimHashMap<EStorageSystemVersion, String, String> newStoreNames = new TwoDimHashMap<>();

    /**
     * Names of all stores deleted by a specific storage system version.
     */
    private final SetMap<EStorageSystemVersion, String> storeDeletions = new SetMap<>();

    /**
     * Creates and initializes the {@link StorageMigrationRegistry}.
     */
    @VisibleForTesting
    StorageMigrationRegistry() {
        // Everything is registered while the registry is constructed. A discovered migrator that
        // cannot be instantiated, or one that conflicts with an earlier registration, makes
        // construction fail.
        registerStoreDeletions();
        registerStoreRenames();
        discoverStorageMigrators();
    }

    /** Discovers and registers implementations of {@link IStorageMigrator}. */
    private void discoverStorageMigrators() {
        // Every concrete subclass found is instantiated through its no-argument constructor. A
        // missing or failing constructor ends in an AssertionError rather than skipping that
        // class.
        Iterable<Class<? extends IStorageMigrator>> storageMigratorClasses = ClassIndexUtils.getConcreteSubclasses(IStorageMigrator.class);
        for (Class<? extends IStorageMigrator> storageMigratorClass : storageMigratorClasses) {
            try {
                IStorageMigrator storageMigrator = storageMigratorClass.getDeclaredConstructor().newInstance();
                EStorageMigratorType storageMigratorType = storageMigrator.getType();
                registerDiscoveredMigrator(storageMigrator, storageMigratorType);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("Error instantiating storage migrator: " + e, e);
            }
        }
    }

    private void registerDiscoveredMigrator(IStorageMigrator storageMigrator, EStorageMigratorType storageMigratorType)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The main store name and the additional names are merged into a set, so a name listed
        // twice is registered only once. Registering it twice would trip the duplicate-input
        // assertion.
        if (storageMigrator instanceof ISingleStoreMigrator singleStoreMigrator) {
            Set<String> stores = new HashSet<>();
            stores.add(singleStoreMigrator.getStoreName());
            stores.addAll(singleStoreMigrator.getAdditionalStoreNames());
            for (String store : stores) {
                switch (storageMigratorType) {
                    case GLOBAL -> registerGlobalMigrator(store, singleStoreMigrator);
                    case PROJECT -> registerProjectMigrator(store, singleStoreMigrator);
                    default -> throw new AssertionError("Unknown storage migrator type: " + storageMigratorType);
                }
            }
        } else if (storageMigrator instanceof IMultiStoreMigrator multiStoreMigrator) {
            switch (storageMigratorType) {
                case GLOBAL -> this.registerGlobalMultiStoreMigrator(multiStoreMigrator);
                // Project multi-store migrators go directly to the static helper, together with
                // the project maps.
                case PROJECT -> registerMultiStoreMigrator(multiStoreMigrator, projectMigrators, projectInputStores,
                        projectOutputStores);
                default -> throw new AssertionError("Unknown storage migrator type: " + storageMigratorType);
            }
        }
    }

    /** Returns the global instance. */
    public synchronized static StorageMigrationRegistry getInstance() {
        // Synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new StorageMigrationRegistry();
        }
        return instance;
    }

    /** Registers information about all removed stores with this storage migration registry. */
    private void registerStoreDeletions() {
        // A store may be listed here for more than one version. Each entry only affects migrations
        // to that target version.
        registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V121, "analysis-profile-edit-versions");
        registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V119, "javascript-source-mappings");
        registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V119, "javascript-sourcemap-versions");
    }

    /** Registers information about all renamed stores with this storage migration registry. */
    private void registerStoreRenames() {
        // Arguments are the old name, the version that renames it and the new name.
        registerStoreRenaming("user-recently-viewed-branches", EStorageSystemVersion.STORAGE_SYSTEM_V109, "user-recently-interacted-branches");
        registerStoreRenaming("issue-metrics", EStorageSystemVersion.STORAGE_SYSTEM_V96, "issue-queries");
        registerStoreRenaming("spec-item-metrics", EStorageSystemVersion.STORAGE_SYSTEM_V96, "spec-item-queries");
        registerStoreRenaming("test-query-metrics", EStorageSystemVersion.STORAGE_SYSTEM_V96, "test-queries");
    }

    /**
     * Registers the given {@link IStorageMigrator} for a global store that may transform a store named
     * <code>storeName</code> to the global storage layout of the migrator's version.
     */
    @VisibleForTesting
    synchronized void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
        registerMigrator(storeName, migrator, globalMigrators, globalInputStores, globalOutputStores);
    }

    @VisibleForTesting
    synchronized void registerGlobalMultiStoreMigrator(IMultiStoreMigrator migrator) {
        registerMultiStoreMigrator(migrator, globalMigrators, globalInputStores, globalOutputStores);
    }

    /**
     * Registers the given {@link IStorageMigrator} for a project store that may transform a store named
     * <code>storeName</code> to the project storage layout of the migrator's version.
     */
    @VisibleForTesting
    synchronized void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
        registerMigrator(storeName, migrator, projectMigrators, projectInputStores, projectOutputStores);
    }

    /**
     * Within one version, each input store and each output store may belong to only one migrator.
     * Single-store registrations count as both input and output, so they also conflict with a
     * multi-store migrator that uses the same name.
     */
    private synchronized static void registerMultiStoreMigrator(IMultiStoreMigrator migrator,
                                                                TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
                                                                SetMap<EStorageSystemVersion, String> migratedInputStores,
                                                                SetMap<EStorageSystemVersion, String> migratedOutputStores) {
        EStorageSystemVersion version = migrator.getVersion();
        Set<String> inputStores = migratedInputStores.getCollectionOrEmpty(version);
        Set<String> outputStores = migratedOutputStores.getCollectionOrEmpty(version);
        Set<String> migratorInputStores = migrator.getInputStoreNames();
        Set<String> migratorOutputStores = migrator.getOutputStoreNames();
        // For example, if version inputs {a, b} are already registered and the migrator reads {b,
        // c}, the conflict list is [b] and the assertion below fails.
        List<String> conflictingInputStores = CollectionUtils.filter(migratorInputStores,
                migratorInputStore -> inputStores.stream().anyMatch(inputStore -> inputStore.equals(migratorInputStore)));
        List<String> conflictingOutputStores = CollectionUtils.filter(migratorOutputStores,
                migratorOutputStore -> outputStores.stream().anyMatch(outputStore -> outputStore.equals(migratorOutputStore)));

        CCSMAssert.isTrue(conflictingInputStores.isEmpty(),
                () -> "Multiple migrations use the same input stores in storage system version " + version + ": " + conflictingInputStores);
        CCSMAssert.isTrue(conflictingOutputStores.isEmpty(),
                () -> "Multiple migrations use the same output stores in storage system version " + version + ": " + conflictingOutputStores);

        // The checks run before any map is changed. The migrator is stored once per input store
        // name, so the per-version map holds several keys that point to the same instance. Output
        // names are only recorded for conflict checks.
        migratorInputStores.forEach(storeName -> migrators.putValue(version, storeName, migrator));
        migratedInputStores.addAll(version, migratorInputStores);
        migratedOutputStores.addAll(version, migratorOutputStores);
    }

    @VisibleForTesting
    synchronized void registerStoreDeletion(EStorageSystemVersion storageSystemVersion, String storeName) {
        storeDeletions.add(storageSystemVersion, storeName);
    }

    @VisibleForTesting
    synchronized void registerStoreRenaming(String storeName, EStorageSystemVersion targetVersion, String newStoreName) {
        // The first check allows one renaming per old name per version. The second rejects a new
        // name that already has its own renaming registered for the same version.
        CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, storeName) == null,
                () -> "May not register multiple renamings for store " + storeName + " in version " + targetVersion);
        CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, newStoreName) == null,
                () -> "May not register circular renamings for store " + storeName + " in version " + targetVersion);
        newStoreNames.putValue(targetVersion, storeName, newStoreName);
    }

    private static void registerMigrator(String storeName, IStorageMigrator migrator,
                                         TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
                                         SetMap<EStorageSystemVersion, String> migratedInputStores,
                                         SetMap<EStorageSystemVersion, String> migratedOutputStores) {
        // A single-store migrator reads and writes the same store. The name is therefore rejected
        // if it is already used as either an input or an output in that version.
        EStorageSystemVersion version = migrator.getVersion();

        CCSMAssert.isFalse(migratedInputStores.getCollectionOrEmpty(version).contains(storeName),
                () -> "Can't use store " + storeName + " as input multiple times for version " + version);
        CCSMAssert.isFalse(migratedOutputStores.getCollectionOrEmpty(version).contains(storeName),
                () -> "Can't use store " + storeName + " as output multiple times.");
        migrators.putValue(version, storeName, migrator);
        migratedInputStores.add(version, storeName);
        migratedOutputStores.add(version, storeName);
    }

    /**
     * Returns a map of all project migrators where the key is the store name and the value is the corresponding storage migrator, for
     * the given version.
     *
     * @param storageSystemVersion The target version to get the migrations for.
     * @return The {@link IStorageMigrator} for a given version.
     */
    public Map<String, IStorageMigrator> getProjectMigrators(EStorageSystemVersion storageSystemVersion) {
        // A version without registered migrators yields an empty map rather than null. The same
        // applies to the two getters below.
        return getMapOrEmpty(projectMigrators.getSecondMap(storageSystemVersion));
    }

    /**
     * Returns a map of all global migrators where the key is the store name and the value is the corresponding storage migrator, for
     * the given version.
     *
     * @param storageSystemVersion The target version to get the migrations for.
     * @return The {@link IStorageMigrator} for a given version.
     */
    public Map<String, IStorageMigrator> getGlobalMigrators(EStorageSystemVersion storageSystemVersion) {
        return getMapOrEmpty(globalMigrators.getSecondMap(storageSystemVersion));
    }

    /**
     * Returns a map where the key is the old store name and the value is the new storeName.
     *
     * @param storageSystemVersion the version to get the map for.
     * @return the replacement map.
     */
    public Map<String, String> getStoreRenames(EStorageSystemVersion storageSystemVersion) {
        return getMapOrEmpty(newStoreNames.getSecondMap(storageSystemVersion));
    }

    /** Returns all store names marked for removal at a given target version. */
    public Set<String> getStoreDeletionPatterns(EStorageSystemVersion storageSystemVersion) {
        // Store names are compared by exact string equality wherever this set is used.
        return storeDeletions.getCollectionOrEmpty(storageSystemVersion);
    }

    /** Returns a map for the key value pairs passed or an empty map if the provided <code>map</code> is <code>null</code>. */
    private static <K, V> Map<K, V> getMapOrEmpty(Map<K, V> map) {
        if (map == null) {
            return CollectionUtils.emptyMap();
        } else {
            return map;
        }
    }
}

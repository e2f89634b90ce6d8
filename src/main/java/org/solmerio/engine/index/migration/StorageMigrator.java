package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Factory to decorate a given {@link IStorageSystem} with a migration layer transforming data to the current version.
 * <p>
 * The migration works by chaining {@link MigratingStorageSystem} together.
 */
public class StorageMigrator {

    /**
     * The storage system version the migrator will transform subsequent storage systems from.
     */
    private final EStorageSystemVersion sourceVersion;

    /**
     * All {@link MigratingStorageSystem} created by this migrator. This list contains all "levels" of the migration.
     */
    private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();

    /**
     * Factory to create new temporary stores that can be used to hold transformed data.
     */
    private final IFactory<IStore, StorageException> tempStoreCreator;

    /**
     * The registry holding the changes to the storage system.
     */
    private final StorageMigrationRegistry storageMigrationRegistry;

    /**
     * Constructor.
     *
     * @param sourceVersion         The storage system version for which the decorated storage systems need to be migrated to the most recent layout
     *                              on-the-fly.
     * @param tempStoreCreator      A factory to create new {@link IStore}. These stores are used to store temporary intermediate results of migrations
     *                              spanning multiple storage system versions. The stores created this way must not persist beyond the lifetime of the
     *                              {@link IStorageSystem}.
     * @param storageMigrationRegistry The {@link StorageMigrationRegistry} holding changes to the storage system.
     */
    public StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator,
                           StorageMigrationRegistry storageMigrationRegistry) throws StorageException {
        // Versions are compared by enum ordinal, so the enum order must match version order. A
        // source equal to the current version is accepted and leads to no migration layers.
        CCSMAssert.isNotNull(sourceVersion);
        if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION.ordinal()) {
            throw new StorageException("Cannot migrate from a version that is newer than the current version!");
        }
        this.sourceVersion = sourceVersion;
        this.tempStoreCreator = tempStoreCreator;
        this.storageMigrationRegistry = storageMigrationRegistry;
    }

    /**
     * Runs the batch migrations of all {@link MigratingStorageSystem} instances related to this {@link StorageMigrator}, from the
     * last created to the first, and forgets them afterwards.
     */
    public void flushBatchMigrationsForOpenStorageSystems() throws StorageException {
        // decorate adds layers from the current version downwards, so the last entry belongs to
        // the version right after the source. For source V1 and current V3, the list is [V3, V2],
        // and V2 is flushed before V3. The list is replaced afterwards, so a second call does not
        // migrate these systems again.
        List<MigratingStorageSystem> reverseCopy = CollectionUtils.reverse(migratingStorageSystems);
        for (MigratingStorageSystem migratingStore : reverseCopy) {
            migratingStore.batchMigrate();
        }
        migratingStorageSystems = new ArrayList<>();
    }

    /**
     * Returns <code>true</code> if the original (not yet migrated) store with the given name should be included.
     * <p>
     * For stores marked for removal, all migrations up to the current version are checked. For stores marked for renaming, the store name is updated
     * for subsequent checks.
     */
    public boolean shouldImportStore(String storeName) {
        // Versions are walked in ascending order. The deletion check uses the name as it stands at
        // that version, and a rename only affects later versions. For example, "issue-metrics" is
        // checked under "issue-queries" after the V96 step. With the source at the current
        // version, the loop is empty and every store is imported.
        for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
            EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
            Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
            if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).contains(storeName)) {
                return false;
            }
            if (storeRenames.containsKey(storeName)) {
                storeName = storeRenames.get(storeName);
            }
        }
        return true;
    }

    /**
     * Decorates a given {@link IStorageSystemProvider} with new storage systems that migrate the data in the underlying stores to the current storage
     * system version.
     */
    public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider rootStorageSystem, StorageCacheProvider storageCacheProvider) {
        return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem, storageCacheProvider);
    }

    /**
     * Decorates the given {@link IStorageSystem} with a new storage system that transforms the data in the underlying stores to the current storage
     * system version.
     */
    private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem, StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
                                              Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory) throws StorageException {
        IStorageSystem currentStorageSystem = storageSystem;
        // The starting schema is read from the unwrapped storage system before any migration layer
        // is added.
        IndexSchema schema = new SchemaAwareStorageSystem(currentStorageSystem, storageSystemCacheProvider).getSchema();
        // Looping from the newest to the oldest version nests the migrations so that the newest one is innermost and
        // the migration directly after the source version is outermost.
        for (int i = EStorageSystemVersion.CURRENT_VERSION.ordinal(); i > sourceVersion.ordinal(); i--) {
            EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
            Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory.apply(targetVersion);
            Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
            Set<String> storeDeletions = storageMigrationRegistry.getStoreDeletionPatterns(targetVersion);

            // Each layer's schema wraps the schema of the previous iteration, so the final schema
            // holds the renames and deletions of every step.
            schema = new MigratedIndexSchema(schema, storeRenames, storeDeletions, storageMigrators);
            MigratingStorageSystem migratingStorageSystem = new MigratingStorageSystem(
                    targetVersion, currentStorageSystem, schema, tempStoreCreator, storageMigrators);

            migratingStorageSystems.add(migratingStorageSystem);
            // Renames and deletions of this version are applied on top of the migrating system.
            // The result becomes the underlying system of the next, older step.
            currentStorageSystem = new RenamingAndRemovingStorageSystem(storeRenames, storeDeletions, migratingStorageSystem);
        }

        // This uses the schema of the last layer built, which is the step right after the source
        // version.
        return new SchemaAwareStorageSystem(currentStorageSystem, schema, storageSystemCacheProvider);
    }

    /**
     * An {@link IndexSchema} for a {@link MigratingStorageSystem}.
     */
    private static class MigratedIndexSchema extends IndexSchema {

        private static final long serialVersionUID = 1L;

        /**
         * The schema of the underlying storage system for which the migration layer is built.
         */
        private final IndexSchema underlyingIndexSchema;

        /**
         * A map specifying the renamed stores in the underlying storage system. The keys are the old names, the values are the new names.
         */
        private final Map<String, String> storeRenames;

        /**
         * The stores that have been deleted by this migration.
         */
        private final Set<String> storeDeletions;

        /**
         * The names of the stores migrated by single-store migrators of this migration.
         */
        private final List<String> migratedStoreNames = new ArrayList<>();

        /**
         * The input stores of the multi-store migrators of this migration.
         */
        private final Set<String> multiStoreMigratedInputStores = new HashSet<>();

        /**
         * Constructor.
         *
         * @param underlyingIndexSchema The schema of the underlying storage system for which the migration layer is built.
         * @param storeDeletions        The stores that have been deleted by this migration.
         * @param storeRenames          A map specifying the renamed stores in the underlying storage system. The keys are the old names, the values are
         *                              the new names.
         * @param neededInputStores     Maps the store keys to {@link IStorageMigrator} instances which will be used to transform the key/value
         *                              pairs in
         *                              the stores.
         */
        private MigratedIndexSchema(IndexSchema underlyingIndexSchema, Map<String, String> storeRenames, Set<String> storeDeletions,
                                    Map<String, IStorageMigrator> neededInputStores) {
            // No entries are stored in the base schema; getEntry supplies every entry.
            super(Collections.emptyMap(), null);
            this.underlyingIndexSchema = underlyingIndexSchema;
            this.storeRenames = storeRenames;
            this.storeDeletions = storeDeletions;
            // A multi-store migrator appears once for each of its input names, so a set is used to
            // collect its inputs without duplicates.
            neededInputStores.forEach((storeNamePattern, migrator) -> {
                if (migrator instanceof IMultiStoreMigrator) {
                    IMultiStoreMigrator multiStoreMigrator = (IMultiStoreMigrator) migrator;
                    multiStoreMigratedInputStores.addAll(multiStoreMigrator.getInputStoreNames());
                } else {
                    migratedStoreNames.add(storeNamePattern);
                }
            });
        }

        @Override
        public SchemaEntry getEntry(String storeName) {
            // Remove the store if required:
            if (storeDeletions.contains(storeName)) {
                return null;
            }

            // Requests arrive under old names and are looked up underneath under new names. For
            // example, "issue-metrics" resolves to the "issue-queries" entry, while asking for
            // "issue-queries" directly returns null.
            if (storeRenames.containsValue(storeName) && !storeRenames.containsKey(storeName)) {
                // Only a rename target, not a store name of its own, so it is ignored.
                return null;
            }

            // Lookup the underlying schema under the correct name:
            String renamedStoreName = storeRenames.getOrDefault(storeName, storeName);
            SchemaEntry entry = underlyingIndexSchema.getEntry(renamedStoreName);
            if (entry != null) {
                return entry;
            } else {
                // A store that is absent underneath but is read by a migrator of this step gets an
                // entry with a DummyIndex and no options, so that it can still be opened.
                if (multiStoreMigratedInputStores.contains(storeName)
                        || migratedStoreNames.stream().anyMatch(storeNamePattern -> storeNamePattern.equals(storeName))) {
                    // This store must be open for the migration:
                    return new SchemaEntry(DummyIndex.class, new EStorageOption[0]);
                } else {
                    return null;
                }
            }
        }

        @Override
        public UnmodifiableSet<String> getEntryNames() {
            // Always throws; entries can only be obtained by name through getEntry.
            throw new UnsupportedOperationException("Migrating storage system can't determine exact entry names.");
        }
    }

    /**
     * Opens migrated, schema-aware storage systems from a root {@link IStorageSystemProvider}, using the cache providers of the given
     * {@link StorageCacheProvider}.
     */
    public class SchemaAwareMigratedStorageSystemProvider {
        private final IStorageSystemProvider rootStorageSystemProvider;
        private final StorageCacheProvider storageCacheProvider;

        private SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider rootStorageSystemProvider,
                                                         StorageCacheProvider storageCacheProvider) {
            this.rootStorageSystemProvider = rootStorageSystemProvider;
            this.storageCacheProvider = storageCacheProvider;
        }

        public SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
            // The same name selects both the storage system and its cache provider.
            return decorate(
                    rootStorageSystemProvider.openStorageSystem("__global__"),
                    storageCacheProvider.getCacheProvider("__global__"),
                    storageMigrationRegistry::getGlobalMigrators);
        }

        public SchemaAwareStorageSystem openProjectStorageSystem(InternalProjectId projectId) throws StorageException {
            // The project id string is the key for both the storage system and its cache provider.
            return decorate(
                    rootStorageSystemProvider.openStorageSystem(projectId.toString()),
                    storageCacheProvider.getCacheProvider(projectId.toString()),
                    storageMigrationRegistry::getProjectMigrators);
        }
    }

}

package org.solmerio.engine.index.migration;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * {@link IStorageSystemProvider} to provide a single existing {@link IStorageSystem}.
 */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

    private final IStorageSystem storageSystem;

    public SingleStorageSystemProvider(IStorageSystem storageSystem) {
        this.storageSystem = storageSystem;
    }

    /**
     * The given storage system is provided with in this class's constructor.
     */
    @Override
    public IStorageSystem openStorageSystem(String storageSystemName) {
        // The name is ignored. Every call returns the same instance passed to the constructor.
        return storageSystem;
    }

    @Override
    public void removeStorageSystem(String partitionName) {
        // Removing a storage system is not supported; this always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Empty method.
     */
    public void close() throws StorageException {
        // Nothing to do
    }

    @Override
    public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
        // This provider never offers any capability.
        return Optional.empty();
    }
}

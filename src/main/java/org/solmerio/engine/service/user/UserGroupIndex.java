package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Stores basic information about all user groups in the system. */
@Index(name = UserGroupIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
@IndexWithCache(PermissionCache.class)
public class UserGroupIndex implements IGlobalIndex {

    /** The index name. */
    public static final String INDEX_NAME = "user-groups";

    /** Synchronized access to the cache */
    private final SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess;

    /** The actual value index. The keys are the group names. */
    private final SerializationBasedValueIndex<UserGroup> delegate;

    /** The backing store */
    private final IStore store;

    /** Create storage index with the given backing store and caches. */
    public UserGroupIndex(IStore store, SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess) {
        this.store = store;
        // Groups are serialized into the same store that getUpdateLock draws its lock from.
        delegate = new SerializationBasedValueIndex<>(store);

        this.synchronizedCacheAccess = synchronizedCacheAccess;
    }

    /** Returns the groups referenced by the ids of the given user. */
    public List<UserGroup> getGroupsForUser(User user) throws StorageException {
        // The id set is copied into a list because lookups are positional. Ids without a stored
        // group come back as null and are dropped, so the result can be shorter than the user's id
        // set.
        return CollectionUtils.filter(delegate.getValues(new ArrayList<>(user.getGroupIds())), Objects::nonNull);
    }

    /** Get the requested user group. Returns null if it does not exist. */
    public @Nullable UserGroup getUserGroup(String groupName) throws StorageException {
        // Group names are used as keys exactly as given. Unlike user names, they are not
        // lowercased.
        return delegate.getValue(groupName);
    }

    /** Same as {@link #getUserGroup(String)}. */
    public @Nullable UserGroup getValue(String groupName) throws StorageException {
        return getUserGroup(groupName);
    }

    /** Returns a list with all user groups. */
    public PairList<String, UserGroup> getAllUserGroups() throws StorageException {
        return delegate.getAllEntries();
    }

    /** Same as {@link #getAllUserGroups()}. */
    public PairList<String, UserGroup> getAllEntries() throws StorageException {
        return getAllUserGroups();
    }

    /** Returns a list with all group names. */
    public Collection<String> getAllGroupNames() throws StorageException {
        return delegate.getAllKeys();
    }

    /** Return the user groups in order of the requested names. */
    public List<@Nullable UserGroup> getUserGroups(List<String> groupNames) throws StorageException {
        // The result lines up position by position with groupNames and holds null for names
        // without a stored group. Callers use the position to report which name was missing.
        return delegate.getValues(groupNames);
    }

    /** Invalidate the permission cache */
    private void invalidateCaches(String reason) {
        synchronizedCacheAccess.invalidate(reason);
    }

    /** Stores one user group. */
    public void setGroup(UserGroup group) throws StorageException {
        setGroups(Collections.singletonList(group));
    }

    /** Set the given user groups. */
    public void setGroups(List<UserGroup> groups) throws StorageException {
        PairList<String, UserGroup> keysAndValues = new PairList<>();

        groups.forEach(group -> keysAndValues.add(group.getName(), group));

        // The permission cache is invalidated only after the write returns. If setValues throws,
        // the cache is left untouched.
        delegate.setValues(keysAndValues);
        invalidateCaches("Groups updated: " + keysAndValues.extractFirstList());
    }

    /** Removes a single user group by the given name. */
    public void removeGroup(String groupName) throws StorageException {
        delegate.removeValue(groupName);
        invalidateCaches("Group removed: " + groupName);
    }

    /** Returns the lock guarding updates of group information. */
    public Lock getUpdateLock() {
        // Callers such as addUserToGroups hold this lock while reading groups, changing them and
        // writing them back.
        return store.obtainLock("update");
    }

}

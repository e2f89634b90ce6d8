package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides some helper methods dealing with user groups. These methods also make sure that the application handles the
 * group information in a consistent state (by addressing the change in caches).
 */
public class UserGroupUtils {

    /** The name of the debug service that can fix inconsistencies in the user group mapping. */
    private static final String SERVICE_NAME = "debug-user-group-mapping";

    /** The logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Logs an error message and that the debug service can be used to resolve it. */
    private static void logErrorMessage(String message) {
        LOGGER.error(message + ". Consider using the service " + SERVICE_NAME + " to fix the inconsistencies.");
    }

    /**
     * Removes the given user from all its user groups.
     * <p>
     * <b>ATTENTION:</b> This method does not persist the changes to the user index. After calling this method one must
     * always persist the changes with {@link UserIndex#setUser(User, IMessageBroker)}.
     */
    public static void removeFromAllGroups(User user, UserGroupIndex groupIndex, IMessageBroker messageBroker)
            throws StorageException {

        // The ids are copied into a list so that position i of the returned groups can be mapped
        // back to the id that was requested.
        List<String> groupIds = new ArrayList<>(user.getGroupIds());

        List<UserGroup> groups = groupIndex.getUserGroups(groupIds);

        List<UserGroup> groupsToPersist = new ArrayList<>();

        for (int i = 0; i < groups.size(); i++) {
            UserGroup group = groups.get(i);
            if (group != null) {
                group.removeUser(user);
                groupsToPersist.add(group);
            } else {
                // A missing group is logged instead of aborting. The user's group ids are still
                // cleared below.
                logErrorMessage("Group " + groupIds.get(i) + " not found in group index when removing user " + user
                        + " from all groups");
            }
        }

        groupIndex.setGroups(groupsToPersist);
        // Only the in-memory user is changed here. The caller has to store it, as the method note
        // requires.
        user.setGroupIds(new HashSet<>());
        invalidateCaches(messageBroker);
    }

    /**
     * Compares the existing group object to the new one and updates the membership fields accordingly. For this purpose,
     * it updates the members of the group index and also updates their user index entries.
     */
    public static void updateGroupMembership(UserGroup existingGroup, UserGroup newGroup, UserIndex userIndex,
            UserGroupIndex groupIndex, IMessageBroker messageBroker) throws StorageException {

        Set<String> oldUserNames = existingGroup.getUserNames();
        Set<String> newUserNames = newGroup.getUserNames();

        List<User> usersToPersist = new ArrayList<>();

        // Only users who appear in the old member set but not in the new one lose the old group.
        List<User> removedUsers = getExistingUsers(userIndex, CollectionUtils.subtract(oldUserNames, newUserNames),
                userName -> "User " + userName + " not found when renaming " + existingGroup.getName()
                        + " to group " + newGroup.getName() + " and updating group memberships");

        for (User user : removedUsers) {
            user.removeGroup(existingGroup);
            usersToPersist.add(user);
        }

        Set<String> addedUsers = CollectionUtils.subtract(newUserNames, oldUserNames);
        // addToGroup already stores newGroup and the added users and clears caches itself.
        addToGroup(newGroup, addedUsers, userIndex, groupIndex, messageBroker);

        // After a rename, members in both sets still reference the old group and are moved to the
        // new one. Without a rename their membership is unchanged and they are not rewritten.
        if (!existingGroup.getName().equals(newGroup.getName())) {
            List<User> keptUsers = getExistingUsers(userIndex,
                    CollectionUtils.intersectionSet(newUserNames, oldUserNames),
                    userName -> "User " + userName + " not found when updating users for existing group "
                            + existingGroup.getName() + " and new group " + newGroup.getName());

            for (User user : keptUsers) {
                user.removeGroup(existingGroup);
                user.addGroup(newGroup);
                usersToPersist.add(user);
            }
        }

        // Removed and kept users are written together here, since added users were already stored
        // by addToGroup.
        userIndex.setUsers(usersToPersist, messageBroker);
        invalidateCaches(messageBroker);
    }

    /**
     * Helper method for retrieving from the user index the {@link User} instances that relate to the given user names.
     * If a user was not found, an error message constructed with the provided function is logged. The error messages
     * inform about inconsistencies that can be fixed with the debug user group mapping service.
     */
    private static List<User> getExistingUsers(UserIndex userIndex, Set<String> userNames,
            Function<String, String> userNotFoundMessageCreator) throws StorageException {

        List<User> result = new ArrayList<>();
        // The set is copied into a list so that the i-th result of getUsers can be traced back to
        // the i-th name when logging a missing user.
        List<String> userNamesOrdered = new ArrayList<>(userNames);
        List<User> users = userIndex.getUsers(userNamesOrdered);
        // Users that are not found are logged and skipped, so the result can be shorter than the
        // name set.
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i) != null) {
                result.add(users.get(i));
            } else {
                logErrorMessage(userNotFoundMessageCreator.apply(userNamesOrdered.get(i)));
            }
        }

        return result;
    }

    /**
     * Removes all users from the given group and persists the changes in the index.
     */
    public static void removeAllUsersFromGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
            IMessageBroker messageBroker) throws StorageException {

        List<User> users = getExistingUsers(userIndex, group.getUserNames(),
                userName -> "User " + userName + " not found when removing all users from group " + group.getName());
        List<User> usersToPersist = new ArrayList<>();

        for (User user : users) {
            user.removeGroup(group);
            Set<String> groupIds = user.getGroupIds();
            // The group's subject id is dropped from the user's id set as well, the counterpart of
            // addGroupIds in addToGroup.
            groupIds.remove(group.getSubjectId());
            user.setGroupIds(groupIds);
            usersToPersist.add(user);
        }

        group.setUserNames(Collections.emptySet());

        // The emptied group is stored before the users. If storing the users fails, the group
        // already has no members.
        if (groupIndex != null) {
            groupIndex.setGroup(group);
        }
        userIndex.setUsers(usersToPersist, messageBroker);
        invalidateCaches(messageBroker);
    }

    /**
     * Removes all users from the given group without storing the group itself, e.g. because it is removed next.
     */
    public static void removeAllUsersFromGroup(UserGroup group, UserIndex userIndex, IMessageBroker messageBroker)
            throws StorageException {
        removeAllUsersFromGroup(group, userIndex, null, messageBroker);
    }

    /**
     * Adds the login names in the collection to the group and persists the changes in the index.
     */
    public static void addToGroup(UserGroup group, Set<String> userNames, UserIndex userIndex, UserGroupIndex groupIndex,
            IMessageBroker messageBroker) throws StorageException {

        List<User> users = getExistingUsers(userIndex, userNames,
                userName -> "User " + userName + " not found when adding user to group " + group.getName());
        List<User> usersToPersist = new ArrayList<>();

        for (User user : users) {
            user.addGroup(group);
            // The subject id is added to the id set in addition to addGroup.
            // removeAllUsersFromGroup removes it the same way.
            user.addGroupIds(Collections.singleton(group.getSubjectId()));
            usersToPersist.add(user);
            group.addUser(user);
        }

        groupIndex.setGroup(group);
        userIndex.setUsers(usersToPersist, messageBroker);
        invalidateCaches(messageBroker);
    }

    /**
     * Clears all caches that are relevant for user group changes.
     */
    public static void invalidateCaches(IMessageBroker messageBroker) {
        AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);
    }

    /**
     * Get an existing user group or create a new one with the given name.
     */
    public static UserGroup getOrCreateUserGroup(GlobalStorageSystem globalStorageSystem, String userGroupName)
            throws StorageException {
        UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);

        UserGroup group = groupIndex.getUserGroup(userGroupName);
        // Only a missing group is created and stored. An existing group is returned unchanged and
        // is not rewritten.
        if (group == null) {
            group = new UserGroup(userGroupName);
            groupIndex.setGroup(group);
        }

        return group;
    }

    /** Add a user to the provided list of groups. If groups do not exist, they will be skipped with a warning. */
    public static void addUserToGroups(User user, Collection<String> groupNameCollection, UserGroupIndex groupIndex)
            throws StorageException {
        List<String> groupNames = new ArrayList<>(groupNameCollection);
        Lock lock = groupIndex.getUpdateLock();
        // The lock is taken before the try block, so the finally block only unlocks a lock that is
        // actually held.
        lock.lock();
        try {
            List<UserGroup> groups = groupIndex.getUserGroups(groupNames);
            for (int i = 0; i < groups.size(); i++) {
                UserGroup group = groups.get(i);
                if (group != null) {
                    user.addGroup(group);
                    group.addUser(user);
                } else {
                    // Missing groups are skipped with a warning. The user object is changed, but
                    // it is not stored by this method.
                    LOGGER.warn("Failed to add " + user.getUsername() + " to group! The group " + groupNames.get(i)
                            + " does not exist!");
                }
            }
            // Only groups that exist are written back. The nulls from getUserGroups are filtered
            // out.
            groupIndex.setGroups(CollectionUtils.filter(groups, Objects::nonNull));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the provided user from the provided groups. If such groups do not exist (anymore), they are just removed
     * from the user.
     */
    public static void removeUserFromGroups(User user, List<String> groupNames, UserGroupIndex groupIndex)
            throws StorageException {
        Lock lock = groupIndex.getUpdateLock();
        lock.lock();
        try {
            List<UserGroup> groups = groupIndex.getUserGroups(groupNames);
            for (int i = 0; i < groups.size(); i++) {
                UserGroup group = groups.get(i);
                if (group == null) {
                    // A group that no longer exists is removed from the user by name, since there
                    // is no group object to pass.
                    user.removeGroupByName(groupNames.get(i));
                } else {
                    user.removeGroup(group);
                    group.removeUser(user);
                }
            }
            // Only existing groups are stored. The changed user has to be stored by the caller.
            groupIndex.setGroups(CollectionUtils.filter(groups, Objects::nonNull));
        } finally {
            lock.unlock();
        }
    }
}

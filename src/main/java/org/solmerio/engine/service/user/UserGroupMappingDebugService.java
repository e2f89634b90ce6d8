package org.solmerio.engine.service.user;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that validates user-group mappings.
 *
 * Group memberships are stored both in the user index (as group ids of each user) and in the group index (as user
 * names of each group). This service compares both and reports the differences. These inconsistencies can be fixed
 * via the fix method, which brings the user index and group index into the same state.
 *
 * The service is not guarded against concurrent changes to user profiles or groups.
 */
@Path("api/debug/user-group-mapping")
@ServiceType(EServiceType.DEBUG)
public class UserGroupMappingDebugService extends ApiBase {

	/** User Index */
	private UserIndex userIndex;

	/** Group Index */
	private UserGroupIndex groupIndex;

	/** Group Index entries */
	private Map<String, UserGroup> groupIndexEntries;

	/** User Index entries */
	private Map<String, User> userIndexEntries;

	@GET
	@Operation(summary = "Get inconsistent user-group mappings", description = "Returns inconsistent user-group mappings."
			+ "It only adds missing group-memberships to user profiles and missing users to groups."
			+ "and is not guarded against concurrent changes to user profiles or groups!")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getInconsistentUserGroupMappings() throws StorageException {
		// Must run before the four detectors, because they read the snapshot maps that setup
		// fills.
		setup();
		SetMap<String, String> unknownUsersInGroups = getUnknownUsersInGroups();
		SetMap<String, String> missingGroupsInUserProfiles = getMissingGroupsInUserProfiles();
		SetMap<String, String> missingUsersInGroups = getMissingUsersInGroups();
		SetMap<String, String> unknownGroupsInUserProfiles = getUnknownGroupsInUserProfiles();

		return generateResultMessage(unknownUsersInGroups, missingUsersInGroups, unknownGroupsInUserProfiles,
				missingGroupsInUserProfiles);
	}

	@POST
	@Operation(summary = "Fix inconsistent user-group mappings", description = "Fixes and returns incosistent user-group mappings. "
			+ "This does not change permissions of users or groups. The service only adds missing group-memberships to user profiles and missing users to groups and is not guarded against concurrent changes to user profiles or groups!")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String fixInconsistentUserGroupMappings() throws StorageException {
		// All four sets come from one snapshot taken before anything is written. Fixing user
		// profiles therefore cannot change what is detected for groups in this call.
		setup();
		SetMap<String, String> unknownUsersInGroups = getUnknownUsersInGroups();
		SetMap<String, String> missingGroupsInUserProfiles = getMissingGroupsInUserProfiles();
		SetMap<String, String> missingUsersInGroups = getMissingUsersInGroups();
		SetMap<String, String> unknownGroupsInUserProfiles = getUnknownGroupsInUserProfiles();

		// The result message lists the inconsistencies found before fixing, not the state
		// afterwards.
		String message = fixInconsistencies(unknownUsersInGroups, missingGroupsInUserProfiles, missingUsersInGroups,
				unknownGroupsInUserProfiles);

		return generateResultMessage(unknownUsersInGroups, missingUsersInGroups, unknownGroupsInUserProfiles,
				missingGroupsInUserProfiles) + message;
	}

	/** Fills the indices and the map of groups and users. */
	private void setup() throws StorageException {
		userIndex = openGlobalIndex(UserIndex.class);
		groupIndex = openGlobalIndex(UserGroupIndex.class);
		// Both maps are snapshots. Changes made by others after this point are neither seen nor
		// guarded against.
		groupIndexEntries = groupIndex.getAllEntries().toMap();
		userIndexEntries = userIndex.getAllEntries().toMap();
	}

	/**
	 * Fixes inconsistencies. Returns a warning message if externally synchronized groups were changed, otherwise an
	 * empty string.
	 *
	 * @param unknownUsersInGroups
	 *            unknown users in groups mapped to the group they are in.
	 * @param missingGroupsInUserProfiles
	 *            missing groups in user profiles mapped to the user profile they are in.
	 * @param missingUsersInGroups
	 *            missing users in groups mapped to the group they are in.
	 * @param unknownGroupsInUserProfiles
	 *            unknown groups in user profiles mapped to the user profile they are in.
	 */
	private String fixInconsistencies(SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingGroupsInUserProfiles, SetMap<String, String> missingUsersInGroups,
			SetMap<String, String> unknownGroupsInUserProfiles)
			throws StorageException {
		// Each step works from the sets computed before either write, so the order of the two
		// fixes does not change the result.
		fixInconsistentUserProfiles(unknownGroupsInUserProfiles, missingGroupsInUserProfiles);
		Set<String> externallySynchronizedUpdatedGroups = fixInconsistentGroups(unknownUsersInGroups,
				missingUsersInGroups);
		// Only groups whose authentication tool is not MELNEVO produce the warning asking for a
		// new synchronization.
		if (!externallySynchronizedUpdatedGroups.isEmpty()) {
			return "\n\nWarning!\n\nFixed inconsistent groups synchronized form third party authentication tools. "
					+ "Please synchronize groups and users again via the groups and users page in the UI.\n\n"
					+ "Groups: " + externallySynchronizedUpdatedGroups;
		}
		return "";
	}

	/**
	 * Fixes user profiles if discrepancies are found. Unknown group names are removed from the user profile and
	 * missing group names are added.
	 *
	 * @param toRemove
	 *            unknown groups in user profiles mapped to the user profile they are in
	 * @param toAdd
	 *            missing groups in user profiles mapped to the user profile they are in
	 */
	private void fixInconsistentUserProfiles(SetMap<String, String> toRemove, SetMap<String, String> toAdd)
			throws StorageException {
		List<User> changedUsers = new ArrayList<>();
		// The union means a user needing both removals and additions is written once. The lookup
		// never returns null: unknown-group keys are taken from the user index, and missing-group
		// keys are filtered to existing users.
		for (String userName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			User user = userIndexEntries.get(userName);
			// Collecting into a set collapses duplicate group ids.
			Set<String> groupNames = new HashSet<>(user.getGroupIds());
			// The removed and added sets are disjoint, because unknown groups are absent from the
			// group index and missing groups are present. The order of removeAll and addAll
			// therefore does not matter.
			groupNames.removeAll(toRemove.getCollectionOrEmpty(userName));
			groupNames.addAll(toAdd.getCollectionOrEmpty(userName));
			user.setGroupIds(groupNames);
			changedUsers.add(user);
		}
		// All changed users are stored in one call. This call also runs when the list is empty.
		userIndex.setUsers(changedUsers, serviceInfo.getMessageBroker());
	}

	/**
	 * Fixes groups if discrepancies are found. Ensures that all users mentioned in the group exist and are mentioned
	 * correctly.
	 *
	 * @param toRemove
	 *            unknown users in groups mapped to the group they are in.
	 * @param toAdd
	 *            missing users in groups mapped to the group they are in.
	 *
	 * @return The set of group names that have been fixed and are synchronized from an external source.
	 */
	private Set<String> fixInconsistentGroups(SetMap<String, String> toRemove, SetMap<String, String> toAdd)
			throws StorageException {
		List<UserGroup> updatedGroups = new ArrayList<>();
		Set<String> externallySynchronizedUpdatedGroups = new HashSet<>();
		// The lookup never returns null: unknown-user keys are taken from the group index, and
		// missing-user keys are filtered to existing groups.
		for (String groupName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			UserGroup group = groupIndexEntries.get(groupName);
			Set<String> userNames = new HashSet<>(group.getUserNames());
			if (group.getAuthenticationTool() != EAuthenticationTool.MELNEVO) {
				externallySynchronizedUpdatedGroups.add(groupName);
			}
			// These sets are disjoint too, because unknown users have no profile and missing users
			// do.
			userNames.removeAll(toRemove.getCollectionOrEmpty(groupName));
			userNames.addAll(toAdd.getCollectionOrEmpty(groupName));
			group.setUserNames(userNames);
			updatedGroups.add(group);
		}
		groupIndex.setGroups(updatedGroups);

		return externallySynchronizedUpdatedGroups;
	}

	/**
	 * Generates a human readable result message from the given sets of found inconsistencies which are unknown users in
	 * groups, unknown groups in user profiles, missing users in groups and missing groups in user profiles.
	 */
	private static String generateResultMessage(SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingUsersInGroups, SetMap<String, String> unknownGroupsInUserProfiles,
			SetMap<String, String> missingGroupsInUserProfiles) {
		StringBuilder stringBuilder = new StringBuilder();
		// Counts single user-group pairs, not keys. For example, two unknown users in one group
		// count as 2.
		int numIssues = unknownUsersInGroups.getValueCount() + missingUsersInGroups.getValueCount()
				+ unknownGroupsInUserProfiles.getValueCount() + missingGroupsInUserProfiles.getValueCount();
		stringBuilder.append("Found ").append(numIssues)
				.append(" issues.\nPlease use fixInconsistentUserGroupMappings service to automatically fix these issues.\n\n");

		stringBuilder.append("Groups\n");
		appendCategoryToStringBuilder(unknownUsersInGroups, "Unknown Users", "Unknown users in group ", stringBuilder);
		appendCategoryToStringBuilder(missingUsersInGroups, "Missing Users", "Users missing in group ", stringBuilder);

		stringBuilder.append("User Profiles\n");
		appendCategoryToStringBuilder(unknownGroupsInUserProfiles, "Unknown Groups", "Unknown groups in user profile ",
				stringBuilder);
		appendCategoryToStringBuilder(missingGroupsInUserProfiles, "Missing Groups", "Groups missing in user profile ",
				stringBuilder);

		return stringBuilder.toString();
	}

	/**
	 * Appends a category to a string builder used to visualize a set map mapping messages to elements.
	 */
	private static void appendCategoryToStringBuilder(SetMap<String, String> messageCategoryElements, String category,
			String messagePrefix, StringBuilder stringBuilder) {
		stringBuilder.append("\t").append(category).append("\n");
		// Keys and values are sorted so that the output order is stable between calls.
		for (String key : CollectionUtils.sort(messageCategoryElements.getKeys())) {
			// getCollection is never null here, because the key comes from getKeys.
			List<String> value = CollectionUtils.sort(messageCategoryElements.getCollection(key));
			stringBuilder.append("\t\t").append(messagePrefix).append(key).append(": ")
					.append(StringUtils.concat(value, ", "))
					.append("\n");
		}
		// Writes "none" so that an empty category is still visible in the output.
		if (messageCategoryElements.size() == 0) {
			stringBuilder.append("\t\tnone\n");
		}
	}

	/**
	 * Returns a set map which has the group names as keys and unknown users
	 * (mentioned in the group information but not in the user profile) as elements.
	 */
	private SetMap<String, String> getUnknownUsersInGroups() {
		SetMap<String, String> unknownUsersInGroups = new SetMap<>();
		for (Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			// A null lookup means no user profile exists under that name.
			group.getValue().getUserNames().stream()
					.filter(username -> userIndexEntries.get(username) == null)
					.forEach(username -> unknownUsersInGroups.add(groupName, username));
		}
		return unknownUsersInGroups;
	}

	/**
	 * Returns a set map which has the user names as keys and the groups that contain the user, but are not
	 * contained in the user's profile, as elements.
	 */
	private SetMap<String, String> getMissingGroupsInUserProfiles() {
		SetMap<String, String> missingGroupsInUserProfiles = new SetMap<>();
		for (Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			// Only known users count here. Unknown users are reported by getUnknownUsersInGroups
			// instead.
			group.getValue().getUserNames().stream()
					.filter(username -> userIndexEntries.get(username) != null
							&& !userIndexEntries.get(username).getGroupIds().contains(groupName))
					.forEach(username -> missingGroupsInUserProfiles.add(username, groupName));
		}
		return missingGroupsInUserProfiles;
	}

	/**
	 * Returns a set map which has the user names as keys and groups that are contained in the user's profile, but
	 * do not exist in the group index, as elements.
	 */
	private SetMap<String, String> getUnknownGroupsInUserProfiles() {
		SetMap<String, String> unknownGroupsInUserProfiles = new SetMap<>();
		for (Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			user.getValue().getGroupIds().stream()
					.filter(groupName -> groupIndexEntries.get(groupName) == null)
					.forEach(groupName -> unknownGroupsInUserProfiles.add(userName, groupName));
		}
		return unknownGroupsInUserProfiles;
	}

	/**
	 * Returns a set map which has group names as keys and the users that have the group in their profile, but are
	 * not contained in the group, as elements.
	 */
	private SetMap<String, String> getMissingUsersInGroups() {
		SetMap<String, String> missingUsersInGroups = new SetMap<>();
		for (Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			// Only existing groups count here. Unknown groups are reported by
			// getUnknownGroupsInUserProfiles instead.
			user.getValue().getGroupIds().stream()
					.filter(groupName -> groupIndexEntries.get(groupName) != null
							&& !groupIndexEntries.get(groupName).getUserNames().contains(userName))
					.forEach(groupName -> missingUsersInGroups.add(groupName, userName));
		}
		return missingUsersInGroups;
	}
}

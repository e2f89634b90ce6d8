package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Data class for user groups
 */
public class UserGroup implements Serializable, ISubject {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** Property for the mapper */
	private static final String NAME_PROPERTY = "name";

	/** Property for the mapper */
	private static final String AUTHENTICATION_TOOL_PROPERTY = "authenticationTool";

	/** Property for the mapper */
	private static final String REMOTE_GROUP_PROPERTY = "remoteGroup";

	/** Property for the mapper */
	private static final String REMOTE_SERVER_PROPERTY = "remoteServer";

	/** The users of this group. */
	@JsonProperty("userNames")
	private final Set<String> userNames = new HashSet<>();

	/** The name of this group. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** Authentication tool this group originated from. */
	@JsonProperty(AUTHENTICATION_TOOL_PROPERTY)
	private final EAuthenticationTool authenticationTool;

	/** Group id at the user repository. */
	@JsonProperty(REMOTE_GROUP_PROPERTY)
	private @Nullable String remoteGroup;

	/** Server name from which the group originates. */
	@JsonProperty(REMOTE_SERVER_PROPERTY)
	private @Nullable String remoteServer;

	/** Creates an empty group for the melnevo authentication tool */
	public UserGroup(String name) {
		// Groups created from a name alone are local: the MELNEVO tool with no remote group or
		// server.
		this(name, EAuthenticationTool.MELNEVO, null, null);
	}

	/** Constructs a group with all fields */
	@JsonCreator
	public UserGroup(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(AUTHENTICATION_TOOL_PROPERTY) EAuthenticationTool authenticationTool,
			@JsonProperty(REMOTE_GROUP_PROPERTY) @Nullable String remoteGroup,
			@JsonProperty(REMOTE_SERVER_PROPERTY) @Nullable String remoteServer) {
		// Only the tool is checked. The name and the remote fields may be null.
		CCSMAssert.isNotNull(authenticationTool);
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Creates a group from a name and member list */
	@VisibleForTesting
	public UserGroup(String name, String... userNames) {
		this(name, EAuthenticationTool.MELNEVO, null, null);
		this.userNames.addAll(Arrays.asList(userNames));
	}

	/** Adds a user to this group. */
	public void addUser(User user) {
		// Stores the lowercased username. The user's own group IDs are not updated here.
		userNames.add(user.getUsername());
	}

	/** Removes a user from this group. */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/** Returns the name of the group. */
	public String getName() {
		return name;
	}

	/** Returns an unmodifiable set of the users in this group. */
	public UnmodifiableSet<String> getUserNames() {
		// Callers cannot change membership through the returned set; they must use the add and
		// remove methods.
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/**
	 * Sets the username list.
	 */
	public void setUserNames(Set<String> userNames) {
		// The set field is final, so it is emptied and refilled instead of being replaced.
		this.userNames.clear();
		this.userNames.addAll(userNames);
	}

	/**
	 * Adds several users to this group.
	 *
	 * @return true if the userNames collection changed as a result of the call.
	 */
	public boolean addUserNames(Set<String> userNames) {
		// Names already present are ignored, so the result is false when nothing new was added.
		return this.userNames.addAll(userNames);
	}

	/** Returns the authentication tool this group originated from. */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/**
	 * Returns whether this group originates from a tool. Note, this is not
	 * necessarily a synonym for {@link #getAuthenticationTool()}, since multiple
	 * configured {@link EAuthenticationTool}s might exist, whereas this method
	 * checks for a concrete one.
	 */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, String serverName) {
		// Both the tool and the remote server must match. Objects.equals makes a null server match
		// only a null server name.
		return this.authenticationTool == authenticationTool & Objects.equals(remoteServer, serverName);
	}

	/** Returns the ID of the group in the user repository */
	public @Nullable String getRemoteGroup() {
		return remoteGroup;
	}

	/** Returns the name of the server from which the group originates. */
	public @Nullable String getRemoteServer() {
		return remoteServer;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getSubjectId() {
		return getName();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.GROUP;
	}

	/** Sets the remote group ID. */
	public void setRemoteGroup(@Nullable String remoteGroup) {
		this.remoteGroup = remoteGroup;
	}
}

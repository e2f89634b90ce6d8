package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Data class for user information
 */
public class User implements Serializable, ISubject {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** Property for the mapper */
	private static final String USERNAME_PROPERTY = "username";

	/** Property for the mapper */
	private static final String FIRST_NAME_PROPERTY = "firstName";

	/** Property for the mapper */
	private static final String LAST_NAME_PROPERTY = "lastName";

	/** Property for the mapper */
	private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";

	/** Property for the mapper */
	private static final String AUTHENTICATOR_PROPERTY = "authenticator";

	/** Property for the mapper */
	private static final String USE_GRAVATAR_PROPERTY = "useGravatar";

	/** The username. User methods expect usernames in lowercase. */
	@JsonProperty(USERNAME_PROPERTY)
	private final @NonNull String username;

	/** The first name. */
	@JsonProperty(FIRST_NAME_PROPERTY)
	private final String firstName;

	/** The last name. */
	@JsonProperty(LAST_NAME_PROPERTY)
	private final String lastName;

	/** The email address. */
	@JsonProperty(EMAIL_ADDRESS_PROPERTY)
	private final String emailAddress;

	/**
	 * An optional hash for this user's gravatar.
	 */
	@JsonProperty("gravatarHash")
	private @Nullable String gravatarHash;

	/**
	 * Flag indicating whether a Gravatar should be used for this user.
	 */
	private boolean useGravatar = false;

	/**
	 * List of aliases for this user.
	 */
	@JsonProperty("aliases")
	private List<String> aliases = new ArrayList<>();

	/**
	 * The authenticator information about this user may have originated from. This
	 * may be <code>null</code>.
	 */
	@JsonProperty(AUTHENTICATOR_PROPERTY)
	private @Nullable String authenticator;

	/** The IDs of the groups this user belongs to. */
	@JsonProperty("groupIds")
	private Set<String> groupIds = new HashSet<>();

	/**
	 * Map collecting additional details about this user. Map is ignored during
	 * serialization/deserialization and is only available via direct getter/setter
	 * methods.
	 */
	@JsonIgnore
	private HashMap<String, String> additionalDetails = new HashMap<>();

	/** Creates a user instance. */
	@JsonCreator
	public User(@JsonProperty(USERNAME_PROPERTY) String username,
			@JsonProperty(FIRST_NAME_PROPERTY) String firstName, @JsonProperty(LAST_NAME_PROPERTY) String lastName,
			@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
			@JsonProperty(AUTHENTICATOR_PROPERTY) @Nullable String authenticator) {
		// Must run before toLowerCase below, which would dereference a null username.
		CCSMAssert.isNotNull(username, "Username must not be null");

		// convert the username to lowercase, so our comparison is not
		// affected by upper/lower case spelling
		this.username = username.toLowerCase();
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** Creates a user instance with the given aliases */
	@VisibleForTesting
	public User(String username, String firstName, String lastName, String emailAddress,
			@Nullable String authenticator, List<String> aliases) {
		this(username, firstName, lastName, emailAddress, authenticator);
		setAliases(aliases);
	}

	/** Clones a user from a passed instance */
	public User(User user) {
		// Aliases are copied through setAliases and group IDs get a fresh set, but the additional
		// details map stays shared with the source user.
		this(user.username, user.firstName, user.lastName, user.emailAddress, user.authenticator, user.aliases);
		this.gravatarHash = user.gravatarHash;
		this.groupIds = new HashSet<>(user.groupIds);
		this.additionalDetails = user.additionalDetails;
		this.useGravatar = user.useGravatar;
	}

	/** Returns the user's first name. */
	public String getFirstName() {
		return firstName;
	}

	/** Returns the user's last name. */
	public String getLastName() {
		return lastName;
	}

	/** Returns the user's email address. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** Returns the name of the external user store. */
	public @Nullable String getAuthenticator() {
		return authenticator;
	}

	/**
	 * Sets the name of the authenticator.
	 */
	public void setAuthenticator(@Nullable String authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * Returns the username for this user. Usernames are lowercase; thus, this
	 * returns a lowercase username.
	 */
	public @NonNull String getUsername() {
		return username;
	}

	/** Returns the user's full name. E.g. "Max Mustermann". */
	public String getFullName() {
		// Blank checks use emptiness, so null and "" behave alike. With both names empty the
		// username is returned, and with one empty the other is returned without a separating
		// space.
		if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
			return username;
		}
		if (StringUtils.isEmpty(firstName)) {
			return getLastName();
		}
		if (StringUtils.isEmpty(lastName)) {
			return getFirstName();
		}
		return getFirstName() + " " + getLastName();
	}

	/**
	 * Returns the aliases for this user as a list. This returns an immutable list.
	 */
	public List<String> getAliases() {
		// This is a snapshot, so later alias changes do not show in it and mutating it throws.
		// Guava's copyOf also throws on null elements.
		return ImmutableList.copyOf(aliases);
	}

	/** Appends aliases to this user. */
	public void addAliases(String... aliases) {
		addAliases(Arrays.asList(aliases));
	}

	/** Appends aliases to this aliases. */
	public void addAliases(Collection<String> aliases) {
		// we need an array list for adding new aliases
		if (!(this.aliases instanceof ArrayList)) {
			// If aliases holds a list that rejects add, it is replaced by a copy before anything
			// is appended.
			this.aliases = new ArrayList<>(this.aliases);
		}

		// add only new aliases
		for (String alias : aliases) {
			// A linear contains check keeps insertion order and drops duplicates, including ones
			// repeated within the argument. Cost grows with the number of aliases times the number
			// added.
			if (!this.aliases.contains(alias)) {
				this.aliases.add(alias);
			}
		}
	}

	/** Sets the aliases for this user. */
	public void setAliases(List<String> aliases) {
		// This replaces the whole list with a copy, so the caller's list may be immutable and
		// stays independent of this user.
		this.aliases = new ArrayList<>(aliases);
	}

	/**
	 * Returns the user's gravatar hash. This may be <code>null</code> if none is
	 * set.
	 */
	public @Nullable String getGravatarHash() {
		return gravatarHash;
	}

	/**
	 * Sets the user's gravatar hash. This may be <code>null</code> if none is set.
	 * If you want to use the user's gravatar, make sure to use
	 * {@link #setUsesGravatar(boolean)} as well.
	 */
	public void setGravatarHash(@Nullable String gravatarHash) {
		this.gravatarHash = gravatarHash;
	}

	/**
	 * Returns a flag whether this user's gravatar should be used. If this returns
	 * <code>true</code>, the system <bold>expects</bold> the user to have a
	 * gravatar. Thus, you should make sure that {@link #getGravatarHash()} is set.
	 */
	@JsonGetter(USE_GRAVATAR_PROPERTY)
	public boolean usesGravatar() {
		// The toggle also decides the serialized useGravatar value, because this getter feeds the
		// JSON property.
		if (EFeatureToggle.DISABLE_GRAVATAR.isEnabled()) {
			// if gravatars are disabled there by the EFeatureToggle.DISABLE_GRAVATAR toggle,
			// we simply pretend the user has no gravatar picture
			return false;
		}
		return useGravatar;
	}

	/**
	 * Sets whether this user should use a gravatar. If this is set to
	 * <code>true</code>, you probably want to make sure that
	 * {@link #getGravatarHash()} is set as well.
	 */
	public void setUsesGravatar(boolean useGravatar) {
		this.useGravatar = useGravatar;
	}

	/** Adds this user to the given group. */
	public void addGroup(UserGroup group) {
		// Only the group name is stored here. The group's own member set is not touched, so
		// UserGroup.addUser is needed to keep both sides in step.
		groupIds.add(group.getName());
	}

	/** Removes this user from the given group. */
	public void removeGroup(UserGroup group) {
		removeGroupByName(group.getName());
	}

	/** Removes a user from a group by a string representation of the group. */
	public void removeGroupByName(String groupName) {
		groupIds.remove(groupName);
	}

	/** Returns the IDs of the groups this user belongs to. */
	public Set<String> getGroupIds() {
		// Returns the live set, so changes made by callers affect this user.
		return groupIds;
	}

	/** Explicitly set group IDs for this user. */
	public void setGroupIds(Set<String> groupIds) {
		// Stores the given set itself, not a copy.
		this.groupIds = groupIds;
	}

	/**
	 * Adds several group IDs to the groups this user belongs to.
	 * 
	 * @return true if the groupIds collection changed as a result of the call.
	 */
	public boolean addGroupIds(Set<String> groupIds) {
		// Existing IDs are ignored, so the result is false when every given ID was already
		// present.
		return this.groupIds.addAll(groupIds);
	}

	@Override
	public String toString() {
		return username + " (" + firstName + " " + lastName + ")";
	}

	/**
	 * Returns a String representation of this User for the web UI, e.g. for
	 * autocompletion.
	 */
	public String toWebUIString() {
		return firstName + " " + lastName + " [" + username + "]";
	}

	/**
	 * Returns the additional field with the specified name if available, otherwise
	 * null will be returned.
	 */
	public String getAdditionalField(String fieldName) {
		return getAdditionalDetailsMap().get(fieldName);
	}

	/**
	 * Sets the additionl field to the specified key value pair. Any previous value
	 * will be overrriden.
	 */
	public void setAdditionalField(String key, String value) {
		getAdditionalDetailsMap().put(key, value);
	}

	/**
	 * Returns the map which stores additionalproperties of the user
	 */
	public HashMap<String, String> getAdditionalDetailsMap() {
		// Recreates the map if setAdditionalDetailsMap was given null, so the field accessors
		// never see a null map.
		if (additionalDetails == null) {
			additionalDetails = new HashMap<>();
		}
		return additionalDetails;
	}

	/**
	 * Sets the map with additional details of the user
	 */
	public void setAdditionalDetailsMap(HashMap<String, String> additionalDetailsMap) {
		this.additionalDetails = additionalDetailsMap;
	}

	@Override
	public String getSubjectId() {
		// The subject ID is the lowercased username.
		return getUsername();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.USER;
	}
}

package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A blacklist entry of a finding: the finding, whether it is tolerated or a
 * false positive, who blacklisted it when, and why.
 */
public class FindingBlacklistInfo implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The ID of the finding. */
	@JsonProperty("findingId")
	private final String findingId;

	/** The time of blacklisting in milliseconds. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The user name of the user who blacklisted the finding. */
	@JsonProperty("user")
	private final String user;

	/** The rationale. */
	@JsonProperty("rationale")
	private final String rationale;

	/** The kind of the entry; may be missing in requests of older clients. */
	@JsonProperty("type")
	private final EFindingBlacklistType type;

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty("findingId") String findingId,
			@JsonProperty("timestamp") long timestamp, @JsonProperty("user") String user,
			@JsonProperty("rationale") String rationale, @JsonProperty("type") EFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}

	/** Copy constructor. */
	public FindingBlacklistInfo(FindingBlacklistInfo other) {
		this(other.findingId, other.timestamp, other.user, other.rationale, other.type);
	}

	/**
	 * Returns the given info, or a copy of it that is a
	 * {@link EFindingBlacklistType#TOLERATION} if it has no type (as sent by
	 * older clients).
	 */
	public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo info) {
		if (info.type != null) {
			return info;
		}
		return new FindingBlacklistInfo(info.findingId, info.timestamp, info.user, info.rationale,
				EFindingBlacklistType.TOLERATION);
	}

	/** Returns a copy of this info for the finding with the given ID. */
	public FindingBlacklistInfo cloneWithNewFindingId(String newFindingId) {
		return new FindingBlacklistInfo(newFindingId, timestamp, user, rationale, type);
	}

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #user */
	public String getUser() {
		return user;
	}

	/** @see #rationale */
	public String getRationale() {
		return rationale;
	}

	/** @see #type */
	public EFindingBlacklistType getType() {
		return type;
	}
}

package com.melnevo.index.blacklisting;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** The addition of a finding to the blacklist or its removal, with the user who did it. */
public class FindingBlacklistEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the finding was added or removed. */
	public enum EEventType {
		/** The finding was added to the blacklist. */
		ADDED,
		/** The finding was removed from the blacklist. */
		REMOVED
	}

	/** The type of the event. */
	private final EEventType type;

	/** The ID of the finding. */
	private final String findingId;

	/** The user who changed the blacklist. */
	private final String username;

	/** The uniform path of the finding. */
	private final String uniformPath;

	/** The added blacklist info, or for a removal the info removed. */
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	private FindingBlacklistEvent(EEventType type, String findingId, String username, String uniformPath,
			@Nullable FindingBlacklistInfo blacklistInfo) {
		this.type = type;
		this.findingId = findingId;
		this.username = username;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/** Creates the event of adding the finding with the info. */
	public static FindingBlacklistEvent createAddedEvent(String findingId, FindingBlacklistInfo blacklistInfo,
			String username, String uniformPath) {
		return new FindingBlacklistEvent(EEventType.ADDED, findingId, username, uniformPath, blacklistInfo);
	}

	/** Creates the event of removing the finding, which had the given info. */
	public static FindingBlacklistEvent createRemovedEvent(String findingId, String username, String uniformPath,
			@Nullable FindingBlacklistInfo removedInfo) {
		return new FindingBlacklistEvent(EEventType.REMOVED, findingId, username, uniformPath, removedInfo);
	}

	/** @see #type */
	public EEventType getType() {
		return type;
	}

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #blacklistInfo */
	public @Nullable FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}
}

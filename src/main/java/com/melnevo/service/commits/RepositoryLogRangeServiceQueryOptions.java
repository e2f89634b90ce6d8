package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

public class RepositoryLogRangeServiceQueryOptions {

	/**
	 * The name of the query parameter used to specify the start value in the query. If not specified, there will be no
	 * lower boundary.
	 */
	public static final String START_PARAMETER_NAME = "start";
	/**
	 * The name of the query parameter used to specify the end value in the query. If not specified, there will be no
	 * upper boundary.
	 */
	public static final String END_PARAMETER_NAME = "end";

	/** Specifies whether the bounds should be included in the queried range or not. */
	public static final String INCLUDE_BOUNDS_PARAMETER_NAME = "include-bounds";

	/** Whether to preserve commits newer than the given timestamp when querying for commits. */
	private static final String PRESERVE_NEWER_PARAMETER_NAME = "preserve-newer";

	/**
	 * The start parameter to be specified in the query.
	 */
	@Parameter(description = "Start timestamp to return repository log entries after.")
	@QueryParam(START_PARAMETER_NAME)
	private UnresolvedCommitDescriptor startTimestampParameter;
	/**
	 * The end parameter to be specified in the query.
	 */
	@Parameter(description = "End timestamp to return repository log entries before.")
	@QueryParam(END_PARAMETER_NAME)
	private UnresolvedCommitDescriptor endTimestampParameter;

	/** Whether the bounds should be included or not. */
	@Parameter(description = "Whether or not commits for the timestamps from the start and/or end commit are included.")
	@QueryParam(INCLUDE_BOUNDS_PARAMETER_NAME)
	private boolean includeBounds;

	/**
	 * Defaults to 10. Ignored when both start and end are given, because that query returns the
	 * full range.
	 */
	@Parameter(description = "The amount of repository logs returned when at least one of the commit parameters is omitted.")
	@QueryParam("entry-count")
	@DefaultValue("10")
	private int entryCount;

	/**
	 * Refers to the {@code t} parameter. Only log entries before and including this commit will be considered for
	 * resolving the start and end commits.
	 */
	@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds"
			+ " since 1970) for which the data should be provided. This can optionally be prefixed by the name of the"
			+ " branch, followed by a colon. Only log entries from commits merged into the given branch up to the given"
			+ " point will be considered when the start and end timestamps are evaluated.")
	@QueryParam("t")
	private UnresolvedCommitDescriptor commitParameter;

	/**
	 * Absent means false, so all entries are returned unless the client opts in.
	 */
	@Parameter(description = "Controls whether only repository log entries are returned where the current user was the committer.")
	@QueryParam("privacy-aware")
	private boolean isPrivacyAware;

	/** Whether to preserve commits newer than the given timestamp when querying for commits. */
	@Parameter(description = "Whether to preserve commits newer or older than the given timestamp.")
	@QueryParam(PRESERVE_NEWER_PARAMETER_NAME)
	@DefaultValue("true")
	private boolean preserveNewer;

	public UnresolvedCommitDescriptor getStartTimestampParameter() {
		return startTimestampParameter;
	}

	public UnresolvedCommitDescriptor getEndTimestampParameter() {
		return endTimestampParameter;
	}

	public boolean isIncludeBounds() {
		return includeBounds;
	}

	public int getEntryCount() {
		return entryCount;
	}

	public UnresolvedCommitDescriptor getCommitParameter() {
		return commitParameter;
	}

	public boolean getIsPrivacyAware() {
		return isPrivacyAware;
	}

	public boolean isPreserveNewer() {
		return preserveNewer;
	}
}

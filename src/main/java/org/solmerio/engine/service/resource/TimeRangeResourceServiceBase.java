package org.solmerio.engine.service.resource;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

/**
 * Base class for all services that provide resource (files) for a time range.
 */
public abstract class TimeRangeResourceServiceBase extends ApiBase {

	/**
	 * Minimum required size for all user groups that are considered in some way
	 * during the request.
	 */
	protected static final int MINIMUM_REQUIRED_GROUP_SIZE = 3;

	/**
	 * Describes an interval between 2 commits.
	 */
	protected static class TimeRange {
		/** Start of the time range. */
		private final CommitDescriptor start;

		/** End of the time range. */
		private final CommitDescriptor end;

		/** Create a time range. */
		private TimeRange(CommitDescriptor start, CommitDescriptor end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * Without a start, a non-negative length is required and the start is derived from the
		 * end; without an end, the end is the current time.
		 */
		private static TimeRange resolveTimeRange(UnresolvedCommitDescriptor start, UnresolvedCommitDescriptor end,
				long maxMillis, String defaultBranchName, CommitDescriptorIndex commitDescriptorIndex)
				throws StorageException {
			CommitDescriptor startCommit;
			CommitDescriptor endCommit;

			if (start == null) {
				// A negative length counts as not given, so a request with neither a start nor a
				// length is rejected.
				if (maxMillis < 0) {
					throw new BadRequestException("Either t1 or max-milliseconds must be given.");
				}
				if (end != null) {
					endCommit = UnresolvedCommitDescriptorUtils.resolve(end, () -> commitDescriptorIndex);
				} else {
					// Neither start nor end given: the range ends now on the default branch.
					endCommit = new CommitDescriptor(defaultBranchName, System.currentTimeMillis());
				}
				// The start lies maxMillis before the end on the end's branch; an end at 10000
				// with maxMillis 3000 gives a start at 7000.
				startCommit = new CommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp() - maxMillis);
			} else {
				startCommit = UnresolvedCommitDescriptorUtils.resolve(start, () -> commitDescriptorIndex);
				if (end != null) {
					endCommit = UnresolvedCommitDescriptorUtils.resolve(end, () -> commitDescriptorIndex);
				} else {
					// Without an end, the range ends now on the branch named by the unresolved
					// start.
					endCommit = new CommitDescriptor(start.getBranchName().orElse(defaultBranchName), System.currentTimeMillis());
				}
			}

			return new TimeRange(startCommit, endCommit);
		}

		/** Returns the start. */
		public CommitDescriptor getStart() {
			return start;
		}

		/** Returns the end. */
		public CommitDescriptor getEnd() {
			return end;
		}
	}

	/**
	 * Create a {@link TimeRange}. Either t1 or maxMilliseconds must be set. If t2
	 * is not set, it defaults to the current system time.
	 */
	protected TimeRange createTimeRange(TimeRangeResourceServiceQueryOptions parameters) throws StorageException {
		// The commit descriptor index is opened with a null history option.
		TimeRange range = TimeRange.resolveTimeRange(parameters.getStart(), parameters.getEnd(),
				parameters.getLength(), getDefaultBranchName(), openProjectIndex(CommitDescriptorIndex.class, null));
		// Equal timestamps are accepted; only an end before the start is rejected.
		if (range.getEnd().getTimestamp() < range.getStart().getTimestamp()) {
			throw new BadRequestException("t2 (" + range.getEnd().getTimestamp()
					+ ") must be greater or equal than t1(" + range.getStart().getTimestamp() + ").");
		}
		return range;
	}

	/**
	 * Get a user group. Returns the group in case it has at least
	 * {@link #MINIMUM_REQUIRED_GROUP_SIZE} users or throws a
	 * {@link BadRequestException}.
	 */
	protected Optional<UserGroup> getValidatedUserGroup(@Nullable String userGroupName) throws StorageException {
		// A missing group name means no group is used, not an error.
		if (userGroupName == null) {
			return Optional.empty();
		}
		UserGroup userGroup = openGlobalIndex(UserGroupIndex.class).getValue(userGroupName);
		// Groups below the minimum size are rejected; a group of 2 users gives a 400.
		if (userGroup.getUserNames().size() < MINIMUM_REQUIRED_GROUP_SIZE) {
			throw new BadRequestException(
					"The group '" + userGroupName + "' has less than " + MINIMUM_REQUIRED_GROUP_SIZE + " users");
		}
		return Optional.of(userGroup);
	}

}

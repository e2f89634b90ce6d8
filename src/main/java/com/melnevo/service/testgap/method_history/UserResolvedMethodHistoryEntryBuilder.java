package com.melnevo.service.testgap.method_history;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Builder class that builds {@link UserResolvedMethodHistoryEntry}s. The optional origin and test fields default to
 * null and can be set after construction.
 */
public class UserResolvedMethodHistoryEntryBuilder {
	/** Commit that the method belongs to, null for a change to a resource. */
	private final CommitDescriptor commit;
	/** Absolute path. */
	private final String uniformPath;

	/** The region of the method. */
	private OffsetBasedRegion region;

	/** The start line of the method. */
	private final int startLine;

	/** The end line of the method. */
	private final int endLine;

	/** The signature of the method. */
	private final String methodName;

	/** The log entry of the repository commit that caused the history entry. */
	private RepositoryLogEntry repositoryLog;

	/** Defines how the method/resource was changed in the commit. */
	private final EMethodChangeType methodChangeType;

	/** Only set for test executions: Partition of the test. Otherwise, set to {@code null}. */
	private String testPartition;

	/**
	 * The origin resource path for an ADDED method that was added by copying it from another resource. Only set for
	 * ADDED methods. For other types of changes, it is set to {@code null}.
	 */
	private String originPath;

	/**
	 * The origin method name for an ADDED method that was added by copying it from another resource. Only set for ADDED
	 * methods. For other types of changes, it is set to {@code null}.
	 */
	private String originMethodName;

	/** Only set for test executions: Commit where a test ran. Otherwise, set to {@code null}. */
	private CommitDescriptor testOriginCommit;

	/**
	 * Constructor.
	 *
	 * @param commit           Commit that the method belongs to, null for a change to a resource.
	 * @param uniformPath      Absolute path. Either the affected resource or the file the method belongs to.
	 * @param region           The region of the method.
	 * @param startLine        The start line of the method.
	 * @param endLine          The end line of the method.
	 * @param methodName       The signature of the method.
	 * @param repositoryLog    The log entry of the repository commit that caused the history entry.
	 * @param methodChangeType Defines how the method/resource was changed in the commit.
	 */
	public UserResolvedMethodHistoryEntryBuilder(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
			int startLine, int endLine, String methodName, @NonNull RepositoryLogEntry repositoryLog,
			EMethodChangeType methodChangeType) {
		// Only the required fields are set here. originPath, originMethodName, testPartition and
		// testOriginCommit stay null unless their setters are called before build.
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;
		this.repositoryLog = repositoryLog;
		this.methodChangeType = methodChangeType;
		this.region = region;
	}

	/**
	 * Sets the origin resource path (for an ADDED method that was added by copying it from another resource).
	 */
	public UserResolvedMethodHistoryEntryBuilder setOriginPath(String originPath) {
		// Returns this so setters can be chained. Calling a setter twice keeps the last value.
		// Passing null resets the field to its default.
		this.originPath = originPath;
		return this;
	}

	/**
	 * Sets the origin method name (for an ADDED method that was added by copying it from another resource).
	 */
	public UserResolvedMethodHistoryEntryBuilder setOriginMethodName(String originMethodName) {
		// Chainable like the other setters. It is meant to be used together with setOriginPath for
		// copied ADDED methods.
		this.originMethodName = originMethodName;
		return this;
	}

	/**
	 * Set the partition the test ran in.
	 */
	public UserResolvedMethodHistoryEntryBuilder setTestPartition(String testPartition) {
		// Chainable. Only relevant for test executions; leave unset otherwise so the entry keeps
		// null.
		this.testPartition = testPartition;
		return this;
	}

	/**
	 * Sets the commit where the test ran.
	 */
	public UserResolvedMethodHistoryEntryBuilder setTestOriginCommit(CommitDescriptor testOriginCommit) {
		// Chainable. Only relevant for test executions; leave unset otherwise.
		this.testOriginCommit = testOriginCommit;
		return this;
	}

	/**
	 * Builds {@link UserResolvedMethodHistoryEntry}
	 *
	 * @param userAliasLookup Used to resolve the user behind the author of the repository log
	 */
	public UserResolvedMethodHistoryEntry build(UserAliasLookup userAliasLookup) {
		// Each call creates a new entry and resolves the author again through the given lookup.
		// The builder is not changed, so it can be reused for several entries with the same
		// values.
		return new UserResolvedMethodHistoryEntry(commit, uniformPath, region, startLine, endLine, methodName,
				repositoryLog, methodChangeType, originPath, originMethodName, testPartition, testOriginCommit,
				userAliasLookup);
	}
}

package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Query parameters of the metric history services. A start or end that is not given is reported as a descriptor
 * without branch and with timestamp {@link Long#MAX_VALUE}, which {@link MetricHistoryService} replaces by its
 * defaults.
 */
public class MetricHistoryServiceQueryOptions {

	/** Stands for a start or end commit that is not given. */
	private static final UnresolvedCommitDescriptor NOT_GIVEN = new UnresolvedCommitDescriptor(null, Long.MAX_VALUE);

	/** The start of the history. */
	@QueryParam("t1")
	@Parameter(description = "The start of the history: a timestamp (in milliseconds since 1970), optionally prefixed by the name of the branch, followed by a colon.")
	private UnresolvedCommitDescriptor startCommit;

	/** The end of the history. */
	@QueryParam("t2")
	@Parameter(description = "The end of the history: a timestamp (in milliseconds since 1970), optionally prefixed by the name of the branch, followed by a colon. Defaults to now.")
	private UnresolvedCommitDescriptor endCommit;

	/** The length of the history before the end; not positive if not given. */
	@QueryParam("max-milliseconds")
	@DefaultValue("-1")
	@Parameter(description = "The length of the history in milliseconds before the end; replaces t1 if positive.")
	private long length = -1;

	/** The branch for a start or end that is not given. */
	@QueryParam("branch")
	@Parameter(description = "The branch used for a start or end that is not given; defaults to the default branch.")
	private String branch;

	/** The partitions to filter test metrics by. */
	@QueryParam("partition")
	@Parameter(description = "The partitions to use for test metrics; all if empty.")
	private List<String> partitions;

	/** @see #startCommit */
	public UnresolvedCommitDescriptor getStartCommit() {
		if (startCommit == null) {
			return NOT_GIVEN;
		}
		return startCommit;
	}

	/** @see #endCommit */
	public UnresolvedCommitDescriptor getEndCommit() {
		if (endCommit == null) {
			return NOT_GIVEN;
		}
		return endCommit;
	}

	/** @see #length */
	public long getLength() {
		return length;
	}

	/** @see #branch */
	public @Nullable String getBranch() {
		return branch;
	}

	/** Returns the partitions, or <code>null</code> if none are given. */
	public @Nullable Set<String> getPartitions() {
		if (partitions == null || partitions.isEmpty()) {
			return null;
		}
		return new HashSet<>(partitions);
	}
}

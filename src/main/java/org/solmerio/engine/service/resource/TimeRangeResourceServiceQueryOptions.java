package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Query parameters of services that work on the resources of a time range (see
 * {@link TimeRangeResourceServiceBase#createTimeRange}). Either t1 or max-milliseconds must be given.
 */
public class TimeRangeResourceServiceQueryOptions {

	/** The uniform path of the resource. */
	@QueryParam("uniform-path")
	@Parameter(description = "The uniform path of the resource.", allowEmptyValue = true)
	private UniformPath uniformPath;

	/** The start of the time range. */
	@QueryParam("t1")
	@Parameter(description = "The start of the time range: a timestamp (in milliseconds since 1970), optionally prefixed by the name of the branch, followed by a colon.")
	private UnresolvedCommitDescriptor start;

	/** The end of the time range; <code>null</code> for now. */
	@QueryParam("t2")
	@Parameter(description = "The end of the time range: a timestamp (in milliseconds since 1970), optionally prefixed by the name of the branch, followed by a colon. Defaults to now.")
	private UnresolvedCommitDescriptor end;

	/** The length of the range if no start is given; negative if not given. */
	@QueryParam("max-milliseconds")
	@DefaultValue("-1")
	@Parameter(description = "The length of the time range in milliseconds before the end; used if t1 is not given.")
	private long length = -1;

	/** Constructor used by the JAX-RS bean parameter injection. */
	public TimeRangeResourceServiceQueryOptions() {
		// fields are injected
	}

	/** Constructor. */
	public TimeRangeResourceServiceQueryOptions(UniformPath uniformPath, UnresolvedCommitDescriptor start,
			UnresolvedCommitDescriptor end, long length) {
		this.uniformPath = uniformPath;
		this.start = start;
		this.end = end;
		this.length = length;
	}

	/** @see #uniformPath */
	public UniformPath getUniformPath() {
		if (uniformPath == null) {
			return UniformPath.codeRoot();
		}
		return uniformPath;
	}

	/** @see #start */
	public UnresolvedCommitDescriptor getStart() {
		return start;
	}

	/** @see #end */
	public UnresolvedCommitDescriptor getEnd() {
		return end;
	}

	/** @see #length */
	public long getLength() {
		return length;
	}
}

package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The time range parameters of the legacy endpoints, which take the uniform path as a path parameter. The path must be
 * set with {@link #setUniformPath(UniformPath)} before {@link #toTimeRangeQueryOptions()} is called.
 */
public class LegacyTimeRangeResourceServiceQueryOptions {

	/** The uniform path, set from the path parameter. */
	private UniformPath uniformPath;

	/** The start of the time range. */
	@QueryParam("t1")
	@Parameter(description = "The start of the time range: a timestamp (in milliseconds since 1970), optionally prefixed by the name of the branch, followed by a colon.")
	private UnresolvedCommitDescriptor start;

	/** The end of the time range; <code>null</code> for now. */
	@QueryParam("t2")
	@Parameter(description = "The end of the time range; defaults to now.")
	private UnresolvedCommitDescriptor end;

	/** The length of the range if no start is given; negative if not given. */
	@QueryParam("max-milliseconds")
	@DefaultValue("-1")
	@Parameter(description = "The length of the time range in milliseconds before the end; used if t1 is not given.")
	private long length = -1;

	/** @see #uniformPath */
	public void setUniformPath(UniformPath uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns these parameters as {@link TimeRangeResourceServiceQueryOptions}. */
	public TimeRangeResourceServiceQueryOptions toTimeRangeQueryOptions() {
		return new TimeRangeResourceServiceQueryOptions(uniformPath, start, end, length);
	}
}

package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.factory.IFactory;

/** Query parameters of services that compare a baseline commit with an end commit. */
public class TimeIntervalBasedServiceQueryOptions {

	/** The baseline commit. */
	@QueryParam("baseline")
	@Parameter(description = "The baseline commit: a timestamp (in milliseconds since 1970) or HEAD, optionally prefixed by the name of the branch, followed by a colon.")
	private UnresolvedCommitDescriptor baselineCommit;

	/** The end commit; <code>null</code> for the head of the default branch. */
	@QueryParam("end")
	@Parameter(description = "The end commit: a timestamp (in milliseconds since 1970) or HEAD, optionally prefixed by the name of the branch, followed by a colon. Defaults to the head of the default branch.")
	private UnresolvedCommitDescriptor endCommit;

	/** @see #baselineCommit */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/** @see #endCommit */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Resolves the baseline commit; the index is only opened if needed. */
	public CommitDescriptor resolveBaselineCommit(IFactory<CommitDescriptorIndex, StorageException> indexFactory)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(baselineCommit, indexFactory::create);
	}

	/** Resolves the end commit; the index is only opened if needed. */
	public CommitDescriptor resolveEndCommit(IFactory<CommitDescriptorIndex, StorageException> indexFactory)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(endCommit, indexFactory::create);
	}
}

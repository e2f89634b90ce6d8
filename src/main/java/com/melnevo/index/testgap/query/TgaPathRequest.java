/*
 * Selects the methods at or below a uniform path at the index access commit, for a test gap
 * request over an interval. The first createRequest resolves the end commit and baseline from the
 * interval options and rejects a baseline later than the end. It then delegates to the second
 * createRequest, which takes the path and the execution-only flag from the request options.
 * fetchMethods narrows the index's prefix lookup to whole path segments, and the base class
 * assesses the result.
 */
package com.melnevo.index.testgap.query;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

/** A test gap request for the methods under a uniform path, in a time interval. */
public class TgaPathRequest extends TgaRequestBase {

	/** The uniform path prefix of the methods. */
	private final String pathPrefix;

	private TgaPathRequest(IMelnevoServiceInfo serviceInfo, CommitDescriptor endCommit, long baselineTimestamp,
			CoverageSourceParameterBase coverageParameters, boolean executionOnly, String pathPrefix)
			throws StorageException {
		super(serviceInfo, endCommit, baselineTimestamp, coverageParameters, executionOnly);
		this.pathPrefix = pathPrefix;
	}

	/** Creates the request for the interval and the path of the options. */
	public static TgaPathRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// The end commit and baseline are each resolved by the interval options, which receive a
		// supplier that opens the project's commit descriptor index.
		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(
				() -> serviceInfo.getIndexLayer().openCommitDescriptorIndex(serviceInfo.getInternalId()));
		CommitDescriptor baselineCommit = timeIntervalParameters.resolveBaselineCommit(
				() -> serviceInfo.getIndexLayer().openCommitDescriptorIndex(serviceInfo.getInternalId()));
		// Equal timestamps are allowed, giving an interval of a single commit.
		if (baselineCommit.getTimestamp() > endCommit.getTimestamp()) {
			throw new IllegalArgumentException("The baseline " + baselineCommit + " lies after the end " + endCommit + ".");
		}
		return createRequest(coverageParameters, endCommit, baselineCommit.getTimestamp(), tgaRequestParameters,
				serviceInfo);
	}

	/** Creates the request for the end commit and baseline and the path of the options. */
	public static TgaPathRequest createRequest(CoverageSourceParameterBase coverageParameters,
			CommitDescriptor endCommit, long baselineTimestamp, TgaRequestQueryOptions tgaRequestParameters,
			IMelnevoServiceInfo serviceInfo) throws StorageException {
		// The path prefix is the string form of the options' uniform path. That path falls back to
		// the code root when the option is absent or empty.
		return new TgaPathRequest(serviceInfo, endCommit, baselineTimestamp, coverageParameters,
				tgaRequestParameters.isExecutionOnly(), tgaRequestParameters.getUniformPath().toString());
	}

	/** @see #pathPrefix */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> fetchMethods() throws StorageException {
		List<AssociatedMethodInfo> methods = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodInfoIndex.class, getHistoryAccessOption()).getMethodInfosForPathPrefix(pathPrefix);
		// An empty prefix selects everything, so the lookup result is returned unfiltered.
		if (pathPrefix.isEmpty()) {
			return methods;
		}
		// Matches only on segment boundaries. With prefix src/a, the filter keeps src/a and
		// src/a/B.java but drops src/ab/C.java, which a plain string prefix would also match.
		return CollectionUtils.filter(methods, method -> method.getUniformPath().equals(pathPrefix)
				|| method.getUniformPath().startsWith(pathPrefix + "/"));
	}
}

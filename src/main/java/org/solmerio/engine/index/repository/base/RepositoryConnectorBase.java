/*
 * Base for connectors that hold the shared step parameters and build IRepositoryConnection
 * instances from them, plus a helper for joining URIs with path suffixes.
 */
package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

public abstract class RepositoryConnectorBase {

	/**
	 * Base parameters for a {@link RepositoryConnectorBase}.
	 */
	@StepParameterObject
	protected RepositoryConnectorBaseParameterStep baseParameters = new RepositoryConnectorBaseParameterStep();

	protected abstract IRepositoryConnection createConnection(IProfilingMonitor monitor, ICancelable cancelable)
			throws RepositoryException;

	protected static String concatenateUriAndPathSuffix(String uri, String pathSuffix) {
		if (StringUtils.isEmpty(pathSuffix)) {
			return uri;
		}
		if (!uri.endsWith("://")) {
			pathSuffix = StringUtils.stripPrefix(pathSuffix, "/");
		}
		return StringUtils.ensureEndsWith(uri, "/") + pathSuffix;
	}

	public RepositoryConnectorBaseParameterStep getBaseParameters() {
		return baseParameters;
	}
}

package com.melnevo.service.architecture.dependency;

import org.solmerio.engine.service.api.ApiBase;

public abstract class DependencyServiceBase extends ApiBase {

	/**
	 * Returns <code>true</code> if the index required for dependency API's are
	 * available. Thus this index has been run for the deployed Melnevo
	 * project.
	 */
	protected boolean hasRequiredProjectIndexes() {
		// Both indexes must exist. Otherwise the services return empty results instead of opening
		// an index that is not there.
		return projectIndexExists("type-dependencies")
				&& projectIndexExists("dependencies");
	}
}

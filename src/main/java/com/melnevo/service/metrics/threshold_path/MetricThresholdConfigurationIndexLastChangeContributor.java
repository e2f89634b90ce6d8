/*
 * Hands the inherited change-contributor logic the global metric threshold configuration index,
 * and both threshold path endpoints list this class among their cache ETag contributors.
 */
package com.melnevo.service.metrics.threshold_path;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Cache contributor that uses the {@link MetricThresholdConfigurationIndex} to determine the
 * value for E-Tags.
 */
public class MetricThresholdConfigurationIndexLastChangeContributor extends IndexLastChangeContributor {

	/**
	 * The request and the project are ignored, so every request opens the same global index.
	 */
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext request)
			throws Exception {
		return serviceInfo.getGlobalStorageSystem().openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}

}

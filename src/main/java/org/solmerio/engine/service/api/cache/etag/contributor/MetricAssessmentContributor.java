/*
 * Derives an E-Tag fragment from the metric threshold configuration of the service: its content
 * hash is reduced with 64-bit xxHash and written as hexadecimal.
 */
package org.solmerio.engine.service.api.cache.etag.contributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.util.XXHashUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Contributes E-Tag snippet for metric assessments.
 */
public class MetricAssessmentContributor implements IETagContributor {
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		// Long.toHexString reads the hash as unsigned and drops leading zeros, so the fragment is
		// 1 to 16 hex digits long.
		return Long.toHexString(
				XXHashUtils.xxhash64(MetricThresholdConfigurationIndex.createContentHash(serviceInfo)));
	}
}

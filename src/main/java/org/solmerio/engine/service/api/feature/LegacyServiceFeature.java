package org.solmerio.engine.service.api.feature;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.filter.request.LegacyServiceErrorFilter;
import org.solmerio.engine.service.api.util.LegacyApiUtils;

/**
 * This feature checks for endpoints that are part of the legacy API and
 * registers a filter that logs their usage.
 */
@Provider
public class LegacyServiceFeature implements DynamicFeature {

	@Override
	public void configure(ResourceInfo ri, FeatureContext featureContext) {
		// The filter is registered per resource method, only for legacy methods. It logs but never
		// rejects the request.
		if (LegacyApiUtils.isLegacyApi(ri.getResourceMethod())) {
			featureContext.register(LegacyServiceErrorFilter.class);
		}
	}
}

/*
 * Reads and writes per-user metric notification rules in a global index keyed by the caller's
 * username. The getter and setter share that key, so a PUT followed by a GET returns the same
 * rules object. Project-wide rules live in a separate index under one fixed key.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.metrics.MetricNotificationRuleIndex;
import com.melnevo.index.notifications.metrics.MetricNotificationRules;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * REST endpoint for editing user-defined notifications on metrics. For global setting see
 * {@link ProjectNotificationRuleService}.
 */
@Path("api/notification-rules/metric")
public class MetricNotificationRuleService extends ApiBase {

	@Operation(summary = "Get metric notification rules", description = "Retrieves the currently set metric notification rules for the current user", tags = "Users")
	@GET
	@RequiresNoPermission
	public MetricNotificationRules getMetricNotificationRules() throws StorageException {
		// The lookup key is taken from the logged-in user rather than from the request, so callers
		// only ever see their own rules.
		return openGlobalIndex(MetricNotificationRuleIndex.class).getValue(getUser().getUsername());
	}

	@Operation(summary = "Set metric notification rules", description = "Edits the currently set metric notification rules for the current user", tags = "Users")
	@PUT
	@RequiresNoPermission
	public void setMetricNotificationRules(@RequestBody MetricNotificationRules notificationRules)
			throws StorageException {
		// The rules are stored unfiltered and replace the caller's previous entry entirely. Rules
		// are not checked for validity here, unlike the project-level service.
		openGlobalIndex(MetricNotificationRuleIndex.class).setValue(getUser().getUsername(), notificationRules);
	}
}

/*
 * Keeps one project-wide set of notification rules in a global index under a fixed key, and both
 * endpoints require the EDIT_GLOBAL_NOTIFICATION_SETTINGS permission. On PUT, the
 * constant-threshold list and the configuration-threshold list are filtered separately through
 * getOnlyValidRules. Each rule whose checkValidity throws is dropped with a logged warning. The
 * survivors are saved as a new ProjectNotificationRules that replaces the previous value, and the
 * request still succeeds when rules are dropped.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.project.ProjectNotificationRule;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRuleWithConfiguration;
import com.melnevo.index.notifications.project.ProjectNotificationRules;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * REST endpoint for modifying the global (coarse-grained) settings for editing user-defined notifications on metrics.
 * For per-user settings see {@link MetricNotificationRuleService}.
 */
@Path("api/notification-rules/project")
public class ProjectNotificationRuleService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Every read and write uses this single key, so there is exactly one shared entry. Changing
	 * the value would leave rules saved under the old key unreachable.
	 */
	private static final String PROJECT_NOTIFICATION_RULES_KEY = "rules";

	@GET
	@Operation(summary = "Get project notification rules", description = "Retrieves the currently set project notification rules", tags = "Administration")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
	public ProjectNotificationRules getProjectNotificationRules() throws StorageException {
		return openGlobalIndex(ProjectNotificationRuleIndex.class).getValue(PROJECT_NOTIFICATION_RULES_KEY);
	}

	@PUT
	@Operation(summary = "Set project notification rules", description = "Edits the currently set project notification rules", tags = "Administration")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
	public void setProjectNotificationRules(@RequestBody ProjectNotificationRules notificationRules)
			throws StorageException {
		// The generic helper keeps each list's element type. For example, three constant rules
		// with the second invalid are stored as a list of two, in their original order.
		List<ProjectNotificationRule> validatedRulesWithConstants = getOnlyValidRules(
				notificationRules.getRulesWithConstantThreshold());
		List<ProjectNotificationRuleWithConfiguration> validatedRulesWithConfiguration = getOnlyValidRules(
				notificationRules.getRulesWithThresholdFromConfiguration());

		ProjectNotificationRules validProjectNotificationRules = new ProjectNotificationRules(
				validatedRulesWithConstants, validatedRulesWithConfiguration);

		openGlobalIndex(ProjectNotificationRuleIndex.class).setValue(PROJECT_NOTIFICATION_RULES_KEY,
				validProjectNotificationRules);
	}

	/** Filters out invalid project notification rules */
	private <T extends ProjectNotificationRule> List<T> getOnlyValidRules(List<T> rules) {
		// A fresh list is filled, so the request's lists are not modified. An empty input yields
		// an empty list, and a null list would throw NullPointerException in the loop.
		List<T> validatedRules = new ArrayList<>();
		for (T rule : rules) {
			appendIfValid(validatedRules, rule);
		}
		return validatedRules;
	}

	/**
	 * Checks if a {@link ProjectNotificationRule} is valid and appends it to the given list if so. Otherwise, a
	 * warning is logged.
	 */
	private <T extends ProjectNotificationRule> void appendIfValid(List<T> validatedRules, T rule) {
		try {
			// The add below runs only if this returns normally, since an
			// InvalidNotificationRuleException jumps straight to the catch.
			rule.checkValidity();
			validatedRules.add(rule);
		} catch (InvalidNotificationRuleException e) {
			// The failure is only logged with the rule name and cause. The client gets no error
			// and the rule is silently missing from what is stored.
			LOGGER.warn("Creation of invalid project notification rule '" + rule.getRuleName() + "'.", e);
		}
	}
}

/*
 * Stores and returns each user's findings notification rules in a global index, keyed by the
 * requesting user's username, so each call touches only the caller's own entry. GET reads that
 * entry and PUT replaces it whole.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.findings.FindingsNotificationRuleIndex;
import com.melnevo.index.notifications.findings.FindingsNotificationRules;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/** REST endpoint for managing user-defined notifications on findings. */
@Path("api/notification-rules/findings")
public class FindingsNotificationRuleService extends ApiBase {

	@Operation(summary = "Get notification rules", description = "Retrieves the notification rules for the current user")
	@GET
	@RequiresNoPermission
	public FindingsNotificationRules getNotificationRules() throws StorageException {
		// The key comes from the logged-in user, so a client cannot name another user's rules. The
		// stored value is returned as is.
		return openGlobalIndex(FindingsNotificationRuleIndex.class).getValue(getUser().getUsername());
	}

	@Operation(summary = "Set notification rules", description = "Sets the notification rules for the current user")
	@PUT
	@RequiresNoPermission
	public void setNotificationRules(@RequestBody FindingsNotificationRules notificationRules) throws StorageException {
		// The body is stored without any validity check and overwrites whatever was saved for this
		// username before.
		openGlobalIndex(FindingsNotificationRuleIndex.class).setValue(getUser().getUsername(), notificationRules);
	}
}

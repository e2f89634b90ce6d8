package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.EDashboardAccessRight;

import jakarta.ws.rs.ForbiddenException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/** Utilities of the dashboard services. */
public class DashboardServiceUtils {

	/** Throws a {@link ForbiddenException} unless the user has the access right on the dashboard. */
	public static void checkDashboardAccess(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
			EDashboardAccessRight accessRight) throws StorageException {
		if (!dashboard.mayBeAccessedBy(user, permissions, accessRight)) {
			throw new ForbiddenException("User " + user.getUsername() + " may not access dashboard "
					+ dashboard.getQualifiedName() + " with right " + accessRight);
		}
	}
}

package org.solmerio.engine.service.api.authorization;

import com.melnevo.service.user.UserService;

import jakarta.ws.rs.NotFoundException;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.user.UserIndex;

public class UserPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresUserPermission> {

	public UserPermissionChecker() {
		super(RequiresUserPermission.class);
	}

	@Override
	protected void checkPermission(RequiresUserPermission userPermission) throws StorageException {
		String userPathParameterName = userPermission.entityPathParameter();

		// The user names are only ever read from a path parameter, a single name or a comma
		// separated list. The annotation's parameter name must be non-empty, or the assertion in
		// getPathOrQueryParameters fails.
		List<String> userNames = UserService.splitUserNames(getPathOrQueryParameters(userPathParameterName, ""));

		EBasicPermission[] permissions = userPermission.value();
		for (String userName : userNames) {
			for (EBasicPermission permission : permissions) {
				checkUserPermission(userName, permission);
			}
		}
	}

	private void checkUserPermission(String userName, EBasicPermission permission) throws StorageException {
		// The shortcut applies to the caller's own name, compared case-insensitively, and only for
		// VIEW and EDIT. Other permissions on oneself still go through the full check. The
		// shortcut also skips the existence check.
		if (serviceInfo.getUser().getUsername().equalsIgnoreCase(userName)
				&& EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT).contains(permission)) {
			return; // Users are always able to view (and edit) themselves
		}

		// The existence check runs first, so an unknown user yields a 404 rather than a 403.
		checkUserExists(userName);
		serviceInfo.getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, permission);
	}

	/** Checks if the given user exists, throws a NotFoundException if not */
	private void checkUserExists(String userName) throws StorageException {
		UserIndex userIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
		if (userIndex.getUser(userName) == null) {
			throw new NotFoundException("User " + userName + " doesn't exist!");
		}
	}
}

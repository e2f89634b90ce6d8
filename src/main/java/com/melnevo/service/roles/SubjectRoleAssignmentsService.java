/*
 * Serves role assignments read from the global PermissionIndex, either for every subject the
 * caller may see or for one subject named by type and id. A user is expanded into a list with the
 * user first, followed by its groups from UserGroupIndex, while a group stands alone; each such
 * list goes to PermissionIndex.getSubjectRoleAssignments in one call. The bulk endpoint relies on
 * the EDIT_GLOBAL_ROLES annotation, whereas the single-subject endpoint checks permissions by hand
 * after loading the subject, asking for VIEW on the caller's own id and EDIT on any other id.
 */
package com.melnevo.service.roles;

import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.SubjectRoleAssignments;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Controller for subject role assignment queries. */
@Path("api/subject-role-assignments")
public class SubjectRoleAssignmentsService extends ApiBase {

	/**
	 * Returns a list of all subject role assignments for all visible subjects.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Get all role assignments for all groups and users (and assigned groups).", description = "Returns a list of all subject role assignments.", tags = {
			"Permission" })
	public List<List<SubjectRoleAssignments>> getAllSubjectRoleAssignments() throws StorageException {
		// Visible users come first, then visible groups, and the outer result keeps this order
		// with one inner list per subject.
		List<ISubject> subjects = getAllVisibleSubjects();
		List<List<SubjectRoleAssignments>> result = new ArrayList<>();
		for (ISubject subject : subjects) {
			List<ISubject> toCheck;
			// Users are widened to themselves plus their groups, so a user's inner list also holds
			// assignments of those groups; any other subject type is queried alone.
			if (subject.getSubjectType() == ESubjectType.USER) {
				toCheck = determineSubjectsForUser((User) subject);
			} else {
				toCheck = Arrays.asList(subject);
			}
			result.add(determineSubjectRoleAssignments(toCheck));
		}
		return result;
	}

	/**
	 * Returns a list of subject role assignments for the subject specified by
	 * the passed id and subject type. For users this also contains the role
	 * assignments of their groups.
	 */
	@GET
	@Path("/{subjectType}/{subjectId}")
	@RequiresNoPermission(description = "We have to do the permission check by hand as the needed permissions to display the own subject role assignments differ from the ones needed to view someone elses subject role assignments.")
	@Operation(summary = "Get subject role assignments for a specific subject.", description = "Returns a list of subject role assignments for a specific subject.", tags = {
			"Permission" })
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(@PathParam("subjectId") String subjectId,
			@PathParam("subjectType") String subjectType) throws StorageException {
		// Decided from the raw id before the lookup, so the required permission does not depend on
		// the subject type.
		EBasicPermission permissionToCheck = determinePermissionToCheck(subjectId);
		List<ISubject> subjects = determineSubjects(subjectId, subjectType);
		if (subjects.isEmpty()) {
			throw new BadRequestException("Unknown subject '" + subjectId + "'");
		}
		// Index 0 is the requested subject, because a user list starts with the user and a group
		// list has one element; the user's groups are not checked separately.
		checkPermissions(subjects.get(0), permissionToCheck);
		return determineSubjectRoleAssignments(subjects);
	}

	private EBasicPermission determinePermissionToCheck(String subjectId) {
		// Exact string comparison with the caller's subject id: caller "u1" asking for "u1" gets
		// VIEW, asking for "u2" gets EDIT.
		if (getUser().getSubjectId().equals(subjectId)) {
			return EBasicPermission.VIEW;
		}
		return EBasicPermission.EDIT;
	}

	/**
	 * Maps the subject type to the USERS or GROUPS scope and checks the chosen permission against
	 * that subject's id.
	 */
	private void checkPermissions(ISubject subject, EBasicPermission permissionToCheck) {
		if (subject.getSubjectType() == ESubjectType.USER) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, subject.getSubjectId(),
					permissionToCheck);
		} else if (subject.getSubjectType() == ESubjectType.GROUP) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, subject.getSubjectId(),
					permissionToCheck);
		} else {
			// Any subject type other than USER or GROUP reaches this assertion instead of a
			// permission check.
			CCSMAssert.fail("Unsupported subject type: " + subject.getSubjectType().readableName);
		}
	}

	/**
	 * Returns a list of subjects. If the list contains only a user, then the
	 * list also contains his groups.
	 */
	private List<ISubject> determineSubjects(String subjectId, String subjectType) throws StorageException {
		CCSMAssert.isNotEmpty(subjectId, "Parameter 'subjectId' must not be empty");
		CCSMAssert.isNotEmpty(subjectType, "Parameter 'subjectType' must not be empty");

		// Only the exact readable name of the USER type selects the user index; every other
		// non-empty type string is looked up as a group id.
		if (subjectType.equals(ESubjectType.USER.readableName)) {
			UserIndex userIndex = openGlobalIndex(UserIndex.class);
			User user = userIndex.getValue(subjectId);
			// A missing user fails this assertion here, before any permission check runs.
			CCSMAssert.isNotNull(user, "No user named '" + subjectId + "' found.");
			return determineSubjectsForUser(user);
		}
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		UserGroup group = groupIndex.getValue(subjectId);
		CCSMAssert.isNotNull(group, "No group named '" + subjectId + "' found.");
		// Groups are returned without expansion, as a one-element list.
		return Arrays.asList(group);
	}

	private List<ISubject> getAllVisibleSubjects() throws StorageException {
		List<ISubject> subjects = new ArrayList<>();
		subjects.addAll(getUserList());
		// PermissionFilterUtils filters by the caller's permissions, so subjects the caller cannot
		// see are left out.
		subjects.addAll(PermissionFilterUtils.getVisibleGroups(getPermissions(),
				openGlobalIndex(UserGroupIndex.class)));
		return subjects;
	}

	private List<User> getUserList() throws StorageException {
		List<User> users = PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class));
		for (User user : users) {
			// Every returned user passes through UserUtils.sanitizeUser before the bulk endpoint
			// sends it out.
			UserUtils.sanitizeUser(user);
		}
		return users;
	}

	private List<ISubject> determineSubjectsForUser(User user) throws StorageException {
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		List<ISubject> subjects = new ArrayList<>();
		// Added before the groups; checkPermissions relies on index 0 being the user.
		subjects.add(user);
		subjects.addAll(groupIndex.getGroupsForUser(user));
		return subjects;
	}

	private List<SubjectRoleAssignments> determineSubjectRoleAssignments(List<ISubject> subjects)
			throws StorageException {
		// An empty subject list fails this assertion; both callers pass at least one subject.
		CCSMAssert.isNotEmpty(subjects, "Parameter 'subjects' must not be empty");

		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		return permissionIndex.getSubjectRoleAssignments(subjects);
	}

}

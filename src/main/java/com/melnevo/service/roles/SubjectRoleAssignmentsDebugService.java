/*
 * Exposes two administrative debug endpoints over the global PermissionIndex: a GET that lists
 * group role assignments the index reports as inconsistent, and a POST that asks the index to
 * repair them and returns the index's own text. Both require the ACCESS_ADMINISTRATIVE_SERVICES
 * global permission and open the index per request. The GET only reads and leaves all decisions
 * about what counts as inconsistent to the index, then renders the result as a plain-text table
 * through a private helper.
 */
package com.melnevo.service.roles;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.SubjectRoleAssignments;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.Pair;

/** Provides REST methods to inspect and fix role mappings in the permissions index. */
@Path("api/debug/subject-role-assignments")
@ServiceType(EServiceType.DEBUG)
public class SubjectRoleAssignmentsDebugService extends ApiBase {

	/** Returns a list of inconsistent group role assignments. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get inconsistent group role assignments", description = "Returns role assignments for groups which renaming led to different group names in the key and the subject id.", tags = {
			"Permission" })
	@Produces(MediaType.TEXT_PLAIN)
	public String getInconsistentSubjectRoleMappings() throws StorageException {
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// Each pair couples a string with a SubjectRoleAssignments entry, and the list may be
		// empty; this method does no filtering of its own.
		List<Pair<String, SubjectRoleAssignments>> inconsistentGroupAndRoleAssignments = permissionIndex
				.getInconsistentGroupsAndRoleAssignments();
		return generateResultMessage(inconsistentGroupAndRoleAssignments);
	}

	/** Fixes inconsistent role assignments. Returns fixed mappings. */
	@POST
	@Operation(summary = "Fix inconsistent group role assignments", description = "Fixes and returns inconsistent role assignments for groups wich renaming led to different group names in the key and the subject id.", tags = {
			"Permission" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String fixInconsistentSubjectRoleAssignments() throws StorageException {
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// The index both performs the repair and produces the returned text, so this endpoint adds
		// no formatting.
		return permissionIndex.fixInconsistentGroupRoleAssignments();
	}

	/**
	 * Writes a header with the issue count and a pointer to the POST endpoint, then one
	 * tab-separated row per pair. With an empty list the text still contains "Found 0 issues.",
	 * the POST hint and the column header.
	 */
	private static String generateResultMessage(
			List<Pair<String, SubjectRoleAssignments>> inconsistentGroupsAndRoleAssignments) {
		StringBuilder stringBuilder = new StringBuilder();
		int numIssues = inconsistentGroupsAndRoleAssignments.size();
		stringBuilder.append("Found ").append(numIssues).append(" issues.\n").append(
				"Please send a POST request to \"api/debug/subject-role-assignments\" to automatically fix these issues.\n\n");
		stringBuilder.append("Old Group Name").append("\t\t").append("New Group Name").append("\n\n");
		for (Pair<String, SubjectRoleAssignments> groupAndRoleAssignments : inconsistentGroupsAndRoleAssignments) {
			// The first column prints the subject id stored inside the assignments and the second
			// prints the pair's string, following the header order. For a pair ("b", assignments
			// with subject id "a") the row is "a", two tabs, "b".
			stringBuilder.append(groupAndRoleAssignments.getSecond().getSubjectId()).append("\t\t")
					.append(groupAndRoleAssignments.getFirst()).append("\n");
		}
		return stringBuilder.toString();
	}
}

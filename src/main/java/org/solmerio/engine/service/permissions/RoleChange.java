package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes a change of role assignments: the assignments to add and the assignments to remove.
 */
@ExportToTypeScript
public class RoleChange {

	/** The assignments to add. */
	@JsonProperty("addedRoleAssignments")
	private final Set<RoleAssignment> addedRoleAssignments;

	/** The assignments to remove. */
	@JsonProperty("removedRoleAssignments")
	private final Set<RoleAssignment> removedRoleAssignments;

	/** Constructor. */
	@JsonCreator
	public RoleChange(@JsonProperty("addedRoleAssignments") Set<? extends RoleAssignment> addedRoleAssignments,
			@JsonProperty("removedRoleAssignments") Set<? extends RoleAssignment> removedRoleAssignments) {
		this.addedRoleAssignments = copy(addedRoleAssignments);
		this.removedRoleAssignments = copy(removedRoleAssignments);
	}

	/** Creates a change that assigns the role with the given name to the subject. */
	public RoleChange(ISubject subject, String roleName) {
		this(CollectionUtils.asHashSet(new RoleAssignment(subject, roleName)), new HashSet<>());
	}

	/** Copies the given assignments into a plain set, treating null as empty. */
	private static Set<RoleAssignment> copy(Set<? extends RoleAssignment> assignments) {
		Set<RoleAssignment> result = new HashSet<>();
		if (assignments != null) {
			// Plain copies, so the extra global info of an assignment never ends up in storage.
			assignments.forEach(assignment -> result
					.add(new RoleAssignment(assignment.subjectId, assignment.subjectType, assignment.roleName)));
		}
		return result;
	}

	/** Returns the assignments to add. */
	public Set<RoleAssignment> getAddedRoleAssignments() {
		return addedRoleAssignments;
	}

	/** Returns the assignments to remove. */
	public Set<RoleAssignment> getRemovedRoleAssignments() {
		return removedRoleAssignments;
	}

	/** Returns whether anything is added or removed. */
	public boolean hasChange() {
		return !addedRoleAssignments.isEmpty() || !removedRoleAssignments.isEmpty();
	}

	@Override
	public String toString() {
		return "added: " + addedRoleAssignments + ", removed: " + removedRoleAssignments;
	}
}

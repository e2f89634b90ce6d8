package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The assignment of a role (identified by its readable name) to a subject, i.e. a user, a group or a project.
 */
@ExportToTypeScript
public class RoleAssignment implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the subject the role is assigned to. */
	@JsonProperty("subjectId")
	public final String subjectId;

	/** The type of the subject the role is assigned to. */
	@JsonProperty("subjectType")
	public final ESubjectType subjectType;

	/** The readable name of the assigned role. */
	@JsonProperty("roleName")
	public final String roleName;

	/** Constructor. */
	@JsonCreator
	public RoleAssignment(@JsonProperty("subjectId") String subjectId,
			@JsonProperty("subjectType") ESubjectType subjectType, @JsonProperty("roleName") String roleName) {
		this.subjectId = subjectId;
		this.subjectType = subjectType;
		this.roleName = roleName;
	}

	/** Constructor. */
	public RoleAssignment(ISubject subject, String roleName) {
		this(subject.getSubjectId(), subject.getSubjectType(), roleName);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RoleAssignment)) {
			return false;
		}
		RoleAssignment assignment = (RoleAssignment) other;
		return Objects.equals(subjectId, assignment.subjectId) && subjectType == assignment.subjectType
				&& Objects.equals(roleName, assignment.roleName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subjectId, subjectType, roleName);
	}

	@Override
	public String toString() {
		return roleName + " for " + subjectType + " " + subjectId;
	}
}

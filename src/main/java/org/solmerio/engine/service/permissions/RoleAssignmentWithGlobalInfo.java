package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link RoleAssignment} that also tells whether it was made globally (for all instances) or for the queried
 * instance only.
 */
@ExportToTypeScript
public class RoleAssignmentWithGlobalInfo extends RoleAssignment {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether the role is assigned globally. */
	@JsonProperty("isGlobal")
	public final boolean isGlobal;

	/** Constructor. */
	public RoleAssignmentWithGlobalInfo(String subjectId, ESubjectType subjectType, String roleName,
			boolean isGlobal) {
		super(subjectId, subjectType, roleName);
		this.isGlobal = isGlobal;
	}
}

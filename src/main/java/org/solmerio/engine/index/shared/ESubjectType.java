package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The different types of subjects in Melnevo. A subject can, for example, be an individual user or a certain group of
 * users.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ESubjectType {

	/**
	 * Arguments are the readable name, the UI description and the icon class, in that order.
	 */
	USER("User", "Users in Melnevo.", "user"),

	GROUP("Group", "Groups in Melnevo consisting of users.", "users"),

	PROJECT("Project", "All users that have read access to a project.", "sun outline");

	/**
	 * The output name provided for a given type in the UI
	 */
	public final String readableName;

	/**
	 * The description text provided for a given type in the UI
	 */
	public final String description;

	/** The semantic-ui icon registered for the type */
	public final String iconClass;

	/** Constructor */
	private ESubjectType(String readableName, String description, String iconClass) {
		// These fields are public and final, so callers read them directly; there are no getters.
		this.readableName = readableName;
		this.description = description;
		this.iconClass = iconClass;
	}

}

package org.solmerio.engine.index.shared;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Possible changes an element could have */
@ExportToTypeScript
@IndexValueClass
public enum EElementHistoryChangeType {

	/** Element is added or present at {@link RepositoryRevisionDescriptor} of first version */
	ADD("added"),

	/** Element is changed */
	EDIT("changed"),

	/** Element was deleted */
	DELETE("deleted"),

	/** Element was moved to a different location */
	MOVE("moved"),

	/** Element was copied from a different location */
	COPY("copied"),

	/** Used for marking manually created uploaded elements that are not part of the repository */
	EXTERNAL_ANALYSIS_UPLOAD("data uploaded");

	/** Change types that indicate changes of the element's origin */
	public static final Set<EElementHistoryChangeType> ORIGIN_CHANGE = EnumSet.of(MOVE, COPY);

	/** The name to display in the UI. */
	private final String displayName;

	/** @see #displayName */
	private EElementHistoryChangeType(String displayName) {
		// This is only the UI text. Java enum serialization and valueOf work on the constant name,
		// so renaming a constant affects stored values, but changing this text does not.
		this.displayName = displayName;
	}

}

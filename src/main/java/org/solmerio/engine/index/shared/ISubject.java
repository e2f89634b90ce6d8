package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A subject identified by an id and a type.
 */
@IndexValueClass(containedInBackup = true)
public interface ISubject {
	/**
	 * Subject id of this subject.
	 */
	String getSubjectId();

	/**
	 * Type of this subject
	 */
	ESubjectType getSubjectType();
}

package org.solmerio.engine.index.shared;

/** The kinds of version control system a repository connector reads. */
public enum EVersionControlSystemType {

	/** Git. */
	GIT("Git"),

	/** Subversion. */
	SVN("Subversion");

	/** The name shown to users. */
	private final String label;

	EVersionControlSystemType(String label) {
		this.label = label;
	}

	/** @see #label */
	public String getLabel() {
		return label;
	}
}

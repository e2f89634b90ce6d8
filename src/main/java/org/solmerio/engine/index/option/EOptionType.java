package org.solmerio.engine.index.option;

/** Describes the possible types of options. */
public enum EOptionType {

	/** An option for a server. */
	SERVER,

	/** An option for a project. */
	PROJECT,

	/** An option for a user. */
	USER
}

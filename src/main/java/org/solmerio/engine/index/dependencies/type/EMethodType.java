package org.solmerio.engine.index.dependencies.type;

/** The kinds of methods of a type. */
public enum EMethodType {

	/** An ordinary (instance) method. */
	METHOD,

	/** A static (class) method. */
	STATIC_METHOD,

	/** A constructor. */
	CONSTRUCTOR
}

package org.solmerio.engine.index.resource.utils;

/** The kind of a resource that a uniform path denotes. */
public enum EResourceType {

	/** A file, e.g. a source file. */
	FILE,

	/** A container of other resources, e.g. a directory. */
	CONTAINER,

	/** A path that denotes no known resource. */
	UNKNOWN
}

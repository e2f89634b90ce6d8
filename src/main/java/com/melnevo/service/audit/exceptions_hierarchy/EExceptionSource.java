/*
 * Classifies an exception's origin; each constant's flag decides whether a childless node survives
 * pruning in ExceptionsTree.shouldBePruned.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

public enum EExceptionSource {
	CORE_OF_LANGUAGE(true),
	LANGUAGE(false),
	POPULAR_LIBRARY(false),
	APPLICATION_SOURCE_CODE(true),
	SYNTHETIC_EXCEPTION(false);

	private final boolean isKeepIfNoChildrenExist;

	EExceptionSource(boolean isKeepIfNoChildrenExist) {
		this.isKeepIfNoChildrenExist = isKeepIfNoChildrenExist;
	}

	public boolean isKeepIfNoChildrenExist() {
		return isKeepIfNoChildrenExist;

	}

}

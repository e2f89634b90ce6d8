package com.melnevo.service.testimpact.prioritization;

import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The reasons why a test was selected for execution. */
@ExportToTypeScript
public enum ETestSelectionReason {

	/** The test was added or its implementation was modified. */
	ADDED_OR_MODIFIED_TEST("added or modified test"),

	/** The test failed in its previous execution. */
	PREVIOUSLY_FAILED("previously failed"),

	/** The test was skipped in its previous execution. */
	PREVIOUSLY_SKIPPED("previously skipped"),

	/** The test covers changed methods. */
	COVERS_CHANGES("covers changes"),

	/** The test covers methods that were deleted since. */
	COVERS_DELETED("covers deleted"),

	/** The test covers only unchanged code. */
	COVERS_OTHER("covers other");

	/** The name shown to users. */
	private final String readableName;

	ETestSelectionReason(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns a filter accepting the tests that were selected for any of the given reasons. */
	public static <T extends IPrioritizableTests> Predicate<T> containsAnyFilter(ETestSelectionReason... reasons) {
		Set<ETestSelectionReason> wanted = Set.of(reasons);
		return test -> test.getSelectionReasons().stream().anyMatch(wanted::contains);
	}
}

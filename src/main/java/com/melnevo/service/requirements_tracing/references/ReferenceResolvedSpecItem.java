package com.melnevo.service.requirements_tracing.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolvedSpecItem;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A spec item extended with the number of code and test references that point to it.
 */
@ExportToTypeScript
public class ReferenceResolvedSpecItem extends ImportedLinksAndTypeResolvedSpecItem {

	/**
	 * Changing this breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/** The number of code references that point to this specification item */
	@JsonProperty("codeReferences")
	private final int codeReferenceCount;

	/** The number of test references that point to this specification item */
	@JsonProperty("testReferences")
	private final int testReferenceCount;

	/**
	 * Copies all fields from the given item via the super constructor and adds the two counts.
	 */
	public ReferenceResolvedSpecItem(ImportedLinksAndTypeResolvedSpecItem base, int codeReferenceCount,
			int testReferenceCount) {
		super(base);
		this.codeReferenceCount = codeReferenceCount;
		this.testReferenceCount = testReferenceCount;
	}
}

/*
 * Carries three values between server and client as JSON: code references keyed by spec item, the
 * spec items themselves, and test execution results keyed by test uniform path. Jackson builds
 * instances through the annotated constructor and writes them from the annotated final fields, so
 * both directions use the same property names.
 */
package com.melnevo.service.requirements_tracing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.tests.PartitionAndTestExecutionResult;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * DTO that contains the mapping between code references and spec items,
 * together with the corresponding test results.
 */
@ExportToTypeScript
class SpecItemCodeMapping {

	/**
	 * The constructor parameters and the fields both take their JSON names from these constants,
	 * so renaming one keeps reading and writing in step.
	 */
	private static final String CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY = "codeReferencesBySpecItem";
	private static final String SPEC_ITEMS_PROPERTY = "specItems";
	private static final String TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY = "testResultsByTestUniformPath";

	/**
	 * Each key maps to an ArrayList of references, so the declared JSON shape per spec item is a
	 * list.
	 */
	@JsonProperty(CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY)
	private final Map<String, ArrayList<SpecItemCodeReference>> codeReferencesBySpecItem;

	@JsonProperty(SPEC_ITEMS_PROPERTY)
	private final List<SpecItem> specItems;

	/**
	 * A SetMap groups several results under one test uniform path. No getter exists, so this value
	 * is reached only through its JSON property.
	 */
	@JsonProperty(TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY)
	private final SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath;

	/**
	 * The arguments are assigned without copying, so the getters return the same map and list the
	 * caller passed in.
	 */
	@JsonCreator
	public SpecItemCodeMapping(
			@JsonProperty(CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY) Map<String, ArrayList<SpecItemCodeReference>> codeReferencesBySpecItem,
			@JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
			@JsonProperty(TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY) SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath) {
		this.codeReferencesBySpecItem = codeReferencesBySpecItem;
		this.specItems = specItems;
		this.testResultsByTestUniformPath = testResultsByTestUniformPath;
	}

	public Map<String, ArrayList<SpecItemCodeReference>> getCodeReferencesBySpecItem() {
		return codeReferencesBySpecItem;
	}

	public List<SpecItem> getSpecItems() {
		return specItems;
	}
}

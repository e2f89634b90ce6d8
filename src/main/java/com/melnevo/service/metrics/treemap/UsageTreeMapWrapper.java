package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode;
import com.melnevo.index.testgap.treemap.MethodBasedTreeMapSerializationUtils;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Wrapper for a {@link MethodBasedTreeMapNode} with accompanying attributes. */
@ExportToTypeScript
public class UsageTreeMapWrapper {

	/** treemap data */
	@JsonProperty("treemap")
	private final MethodBasedTreeMapNode treemap;

	/** Maximum count of executions */
	@JsonProperty("maximumCount")
	private final long maximumCount;

	/** Percentage of unused methods in the tree map */
	@JsonProperty("unusedPercentage")
	private final double unusedPercentage;

	/** Constructor. */
	public UsageTreeMapWrapper(MethodBasedTreeMapNode treemap, long maximumCount, double unusedPercentage) {
		this.treemap = treemap;
		this.maximumCount = maximumCount;
		// The service passes a fraction between 0 and 1 here, despite the name.
		this.unusedPercentage = unusedPercentage;
	}

	/**
	 * Serializes the object to JSON.
	 */
	public String serializeToJson() {
		StringBuilder result = new StringBuilder("{");
		MethodBasedTreeMapSerializationUtils.append(result, "maximumCount", maximumCount);
		MethodBasedTreeMapSerializationUtils.append(result, "unusedPercentage", unusedPercentage);
		MethodBasedTreeMapSerializationUtils.append(result, "treemap", treemap);
		// Removes the last character written by the final append so the closing brace follows the
		// treemap value. This relies on each append ending its entry with exactly one trailing
		// character.
		result.deleteCharAt(result.length() - 1);
		return result.append("}").toString();
	}
}

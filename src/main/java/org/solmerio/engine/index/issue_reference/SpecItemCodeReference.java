package org.solmerio.engine.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A reference from a code comment to a specification item. The reference belongs to a test if it was found in a
 * test implementation, whose path is then {@link #getTestImplementationUniformPath()}.
 */
@ExportToTypeScript
public class SpecItemCodeReference extends RequirementCodeReference {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public SpecItemCodeReference(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("referencedShallowEntity") ReferencedShallowEntity referencedShallowEntity,
			@JsonProperty("commentOffsetWithRegion") Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion,
			@JsonProperty("commentLineNumber") int commentLineNumber,
			@JsonProperty("testUniformPath") String testUniformPath) {
		super(uniformPath, referencedShallowEntity, commentOffsetWithRegion, commentLineNumber, testUniformPath);
	}

	/** Returns the path of the test implementation the reference was found in, or null for code references. */
	@JsonIgnore
	public String getTestImplementationUniformPath() {
		return getTestUniformPath();
	}

	/** Returns whether the reference was found in a test implementation. */
	@JsonIgnore
	public boolean isTestReference() {
		return getTestUniformPath() != null;
	}
}

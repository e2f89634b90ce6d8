/*
 * Represents one edge of the spec-item graph as two node ids plus a role, serialized through
 * Jackson under the source, target and role properties. Equality and hashing ignore direction,
 * which lets SpecItemGraph's map of existing links treat a reverse link with the same role as a
 * duplicate.
 */
package com.melnevo.service.requirements_tracing.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** POJO representing a link between two nodes of a spec-item-graph. */
@ExportToTypeScript
public class SpecItemGraphLink {

	private static final String SOURCE_PROPERTY = "source";
	private static final String TARGET_PROPERTY = "target";
	private static final String ROLE_PROPERTY = "role";

	/** The source node of this link. */
	@JsonProperty(SOURCE_PROPERTY)
	private final String source;

	/** The target node of this link. */
	@JsonProperty(TARGET_PROPERTY)
	private final String target;

	/** The link's role. */
	@JsonProperty(ROLE_PROPERTY)
	private final String role;

	/** Constructor. */
	@JsonCreator
	public SpecItemGraphLink(@JsonProperty(SOURCE_PROPERTY) String source,
			@JsonProperty(TARGET_PROPERTY) String target, @JsonProperty(ROLE_PROPERTY) String role) {
		this.source = source;
		this.target = target;
		this.role = role;
	}

	@Override
	public int hashCode() {
		// Multiplication is commutative, so endpoint hashes 3 and 5 give 15 in either order,
		// keeping reversed links on the same hash as equals requires.
		return Objects.hash(Objects.hashCode(source) * Objects.hashCode(target), role);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof SpecItemGraphLink other)) {
			return false;
		}

		// For example, links (a, b, r) and (b, a, r) are equal, but (a, b, s) differs because the
		// roles differ.
		return ((Objects.equals(source, other.source) && Objects.equals(target, other.target))
				|| (Objects.equals(source, other.target) && Objects.equals(target, other.source)))
				&& Objects.equals(role, other.role);
	}
}

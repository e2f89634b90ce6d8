package com.melnevo.service.requirements_tracing.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** POJO representing a node (a spec item) of a spec-item-graph. */
@ExportToTypeScript
public class SpecItemGraphNode {

	private static final String ID_PROPERTY = "id";
	private static final String LABEL_PROPERTY = "label";
	private static final String TYPE_KEY_PROPERTY = "typeKey";

	/** The internal ID of the spec item, which links refer to. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The label shown for the node. */
	@JsonProperty(LABEL_PROPERTY)
	private final String label;

	/** The key of the type group of the node. */
	@JsonProperty(TYPE_KEY_PROPERTY)
	private final String typeKey;

	/** Constructor. */
	@JsonCreator
	public SpecItemGraphNode(@JsonProperty(ID_PROPERTY) String id, @JsonProperty(LABEL_PROPERTY) String label,
			@JsonProperty(TYPE_KEY_PROPERTY) String typeKey) {
		this.id = id;
		this.label = label;
		this.typeKey = typeKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, label, typeKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SpecItemGraphNode other)) {
			return false;
		}
		return Objects.equals(id, other.id) && Objects.equals(label, other.label)
				&& Objects.equals(typeKey, other.typeKey);
	}
}

package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/** An attribute of a {@link Type}: its name and the name of its type. */
@IndexValueClass
public class AttributeDefinition implements Serializable {

	private static final long serialVersionUID = 1;

	/** The name of the attribute. */
	public final String name;

	/** The name of the attribute's type (may be null if unknown). */
	public final String typeName;

	/** Constructor. */
	public AttributeDefinition(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, typeName);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AttributeDefinition other && Objects.equals(name, other.name)
				&& Objects.equals(typeName, other.typeName);
	}

	@Override
	public String toString() {
		return name + ": " + typeName;
	}
}

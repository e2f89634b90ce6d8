// Stand-in for the check framework's typed variable (the maker's language engine is not served).
package eu.galriro.check.framework.typetracker;

import java.io.Serializable;
import java.util.Objects;

/** A variable with the name of its type. */
public class TypedVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the variable. */
	public final String name;

	/** The name of the variable's type. */
	public final String typeName;

	/** Constructor. */
	public TypedVariable(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TypedVariable variable && Objects.equals(name, variable.name)
				&& Objects.equals(typeName, variable.typeName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, typeName);
	}

	@Override
	public String toString() {
		return typeName + " " + name;
	}
}

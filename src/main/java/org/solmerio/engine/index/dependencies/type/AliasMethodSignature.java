package org.solmerio.engine.index.dependencies.type;

import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Compared to {@link DetailedMethodSignature}, this class stores the type and the method of a function referenced by an
 * alias.
 */
@IndexValueClass
public class AliasMethodSignature extends MethodSignature {

	/** {@link Serializable} version. */
	private static final long serialVersionUID = 1;

	/** The name of the referenced type. */
	public final String referencedType;

	/** The name of the referenced method. */
	public final String referencedMethod;

	/**
	 * Creates a new method signature.
	 * 
	 * @param methodName
	 *            the name of the created signature.
	 * @param referencedType
	 *            The name of the referenced type.
	 * @param referencedMethod
	 *            The name of the referenced method.
	 */
	public AliasMethodSignature(String methodName, String referencedType, String referencedMethod) {
		super(methodName);
		this.referencedType = referencedType;
		this.referencedMethod = referencedMethod;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Adding to the base hash keeps it consistent with equals. Aliases sharing a method name
		// but pointing to different targets usually hash apart.
		return super.hashCode() + Objects.hash(referencedType, referencedMethod);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The exact class check keeps an alias from equalling another MethodSignature subclass
		// with the same name.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AliasMethodSignature other = (AliasMethodSignature) obj;
		return Objects.equals(referencedType, other.referencedType)
				&& Objects.equals(referencedMethod, other.referencedMethod);
	}

}

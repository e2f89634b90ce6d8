package org.solmerio.engine.index.dependencies.type;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Method signature containing parameters, modifiers, and return type.
 */
@IndexValueClass
public class DetailedMethodSignature extends MethodSignature {

	/** {@link Serializable} version. */
	private static final long serialVersionUID = 1;

	/** The method modifiers. */
	public final UnmodifiableList<ETokenType> modifiers;

	/** The return type of the method, if parseable. */
	public final String returnType;

	/** The parameters of the method, if any. */
	public final UnmodifiableList<TypedVariable> parameters;

	/**
	 * Creates a new method signature.
	 * 
	 * @param methodName
	 *            the name of the created signature.
	 * @param methodType the type of the method.
	 */
	public DetailedMethodSignature(String methodName, List<ETokenType> modifiers, String returnType,
			List<TypedVariable> parameters, EMethodType methodType) {
		super(methodName, methodType);
		// Both lists are stored as unmodifiable lists because the fields are public.
		this.modifiers = CollectionUtils.asUnmodifiable(modifiers);
		this.returnType = returnType;
		this.parameters = CollectionUtils.asUnmodifiable(parameters);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// All three fields are included so that Type.merge, which unions signatures by equality,
		// keeps overloads with different parameters apart.
		return super.hashCode() + Objects.hash(modifiers, parameters, returnType);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The exact class check keeps a detailed signature from equalling an alias with the same
		// method name.
		if (getClass() != obj.getClass()) {
			return false;
		}
		DetailedMethodSignature other = (DetailedMethodSignature) obj;
		return Objects.equals(modifiers, other.modifiers) && Objects.equals(returnType, other.returnType)
				&& Objects.equals(parameters, other.parameters);
	}
}

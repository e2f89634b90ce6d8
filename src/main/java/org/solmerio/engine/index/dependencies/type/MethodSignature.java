package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The signature of a method of a {@link Type}: its name and kind. */
@IndexValueClass
public class MethodSignature implements Serializable {

	private static final long serialVersionUID = 1;

	/** The name of the method. */
	public final String methodName;

	/** The kind of the method. */
	public final EMethodType methodType;

	/** Constructor for an ordinary method. */
	public MethodSignature(String methodName) {
		this(methodName, EMethodType.METHOD);
	}

	/** Constructor. */
	public MethodSignature(String methodName, EMethodType methodType) {
		this.methodName = methodName;
		this.methodType = methodType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, methodType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MethodSignature other = (MethodSignature) obj;
		return Objects.equals(methodName, other.methodName) && methodType == other.methodType;
	}

	@Override
	public String toString() {
		return methodName;
	}
}

package org.solmerio.engine.abap;

import java.util.Objects;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The name of an ABAP repository object that is unique within a system: its
 * object type and its (upper case) object name. Namespaced names keep their
 * slashes, e.g. {@code /NS/FOO}.
 */
public class UniqueAbapElementName {

	/** Separator of object type and name in the unique name. */
	private static final String SEPARATOR = "/";

	/** The object type. */
	private final EAbapObjectType objectType;

	/** The object name in upper case. */
	private final String objectName;

	/** Constructor. */
	public UniqueAbapElementName(EAbapObjectType objectType, String objectName) {
		this.objectType = Objects.requireNonNull(objectType);
		this.objectName = objectName.toUpperCase();
	}

	/**
	 * Returns the name of the element the uniform path belongs to. Throws an
	 * {@link IllegalArgumentException} if the path is no ABAP element path.
	 */
	public static UniqueAbapElementName of(String uniformPath) {
		try {
			return new ParsedAbapElementPath(uniformPath, false).getElementName();
		} catch (SolmeRioException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Returns the object type. */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/** Returns the unique name: the object type and the name, e.g. {@code DTEL/MANDT}. */
	public String getUniqueName() {
		return objectType.name() + SEPARATOR + objectName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UniqueAbapElementName name && objectType == name.objectType
				&& objectName.equals(name.objectName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(objectType, objectName);
	}

	@Override
	public String toString() {
		return getUniqueName();
	}
}

package org.solmerio.engine.abap;

/** Utility methods for ABAP elements. */
public class AbapUtils {

	/**
	 * Returns the name of the ABAP element the uniform path belongs to. Throws an
	 * {@link IllegalArgumentException} if the path is no ABAP element path.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String uniformPath) {
		return UniqueAbapElementName.of(uniformPath);
	}
}

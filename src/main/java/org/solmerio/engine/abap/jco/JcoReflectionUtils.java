package org.solmerio.engine.abap.jco;

/**
 * Reflective access to the SAP Java Connector (JCo). The library is not shipped
 * with the server: it is used only if an administrator puts it on the class
 * path.
 */
public class JcoReflectionUtils {

	/** The name of the central class of the JCo library. */
	/* package */ static final String JCO_CLASS_NAME = "com.sap.conn.jco.JCo";

	/** Returns whether the JCo library can be loaded. */
	public static boolean isJCoLibraryLoaded() {
		return loadJcoClass() != null;
	}

	/** Returns the central class of the JCo library, or null if it cannot be loaded. */
	/* package */ static Class<?> loadJcoClass() {
		try {
			return Class.forName(JCO_CLASS_NAME);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}

package org.solmerio.engine.abap.jco;

import java.lang.reflect.InvocationTargetException;

/** Utility methods for the SAP Java Connector (JCo). */
public class JcoUtils {

	/** Returns the version of the loaded JCo library, or "not loaded" if it cannot be loaded. */
	public static String getJcoVersion() {
		Class<?> jcoClass = JcoReflectionUtils.loadJcoClass();
		if (jcoClass == null) {
			return "not loaded";
		}
		try {
			return String.valueOf(jcoClass.getMethod("getVersion").invoke(null));
		} catch (ReflectiveOperationException | LinkageError e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			return "unknown (" + cause + ")";
		}
	}
}

package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the TypeScript type exported for a field (see {@link ExportToTypeScript}), e.g. "string[]" or
 * "number | Assessment".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE_USE })
public @interface ExportAsType {

	/** The TypeScript type to export. */
	String value();
}

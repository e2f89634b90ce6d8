package org.solmerio.engine.service.api.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read the name; allowed only on parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface FormDataArrayParam {

	/**
	 * Returns the name of the form data array parameter.
	 */
	String name();

}

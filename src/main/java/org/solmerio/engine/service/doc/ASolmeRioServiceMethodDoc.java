package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documentation of one HTTP method of a legacy service. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceMethodDoc {

	/** The HTTP method. */
	EHttpMethod method();

	/** Description of the returned value. */
	String returnValue();

	/** Description of the method. */
	String description();
}

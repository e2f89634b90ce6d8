package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a legacy service class. The class is found through the class index
 * and registered under its id in the given scopes.
 */
@Documented
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioService {

	/** The id of the service, which is the prefix of its URLs. */
	String id();

	/** The scopes in which the service is registered. */
	ESolmeRioServiceScope[] scopes();
}

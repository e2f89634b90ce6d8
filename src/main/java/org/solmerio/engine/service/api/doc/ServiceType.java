package org.solmerio.engine.service.api.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the kind of a REST endpoint (or of all endpoints of the annotated
 * resource class). Endpoints without this annotation are part of the public
 * API ({@link EServiceType#API}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ServiceType {

	/** The kind of the endpoint. */
	EServiceType value();
}

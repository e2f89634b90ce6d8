package org.solmerio.engine.service.api.logging;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.core.logging.ELogLevel;

/**
 * Annotation for resource class methods. Overrides the service log level (INFO by default), if the annotated method
 * returns the given status code.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(UncriticalStatusCodes.class)
public @interface UncriticalStatusCode {

	/**
	 * Status code for which to override the log level.
	 */
	Response.Status value();

	/**
	 * The new log level. Default: INFO
	 */
	ELogLevel logLevel() default ELogLevel.INFO;
}

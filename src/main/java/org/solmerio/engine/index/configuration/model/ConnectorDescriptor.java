package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/** Identifying annotation for connectors. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface ConnectorDescriptor {

	/**
	 * Allows to enable this connector by enabling a feature toggle.
	 */
	EFeatureToggle enabledByFeatureToggle() default EFeatureToggle.NONE;

	/**
	 * Allows to disable this connector by enabling a feature toggle.
	 */
	EFeatureToggle disabledByFeatureToggle() default EFeatureToggle.NONE;

}

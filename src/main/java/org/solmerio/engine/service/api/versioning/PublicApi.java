package org.solmerio.engine.service.api.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates when a JAX-RS endpoint was first introduced and when it was
 * deprecated.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PublicApi {

	/** The version this endpoint method was introduced. */
	EMelnevoVersion since();

	/**
	 * The version this endpoint method was deprecated.
	 *
	 * <p>
	 * If the method is not deprecated, use the default value.
	 * </p>
	 */
	EMelnevoVersion deprecatedSince() default EMelnevoVersion.VERSION_1_0_0;
}

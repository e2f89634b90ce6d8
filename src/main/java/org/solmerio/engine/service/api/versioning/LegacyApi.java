package org.solmerio.engine.service.api.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be applied to service resources and endpoints, which are not versioned via {@link PublicApi}.
 *
 * The annotation is also inherited by child classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LegacyApi {
}

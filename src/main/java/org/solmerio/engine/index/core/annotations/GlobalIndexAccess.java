package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotating a field of an analysis step with this annotation injects the global index of the
 * field's type with the given access mode. The index name comes from the index class.
 */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalIndexAccess {

	/** The access mode; only {@link EIndexAccessMode#READ_ONLY} and {@link EIndexAccessMode#READ_WRITE} are valid. */
	EIndexAccessMode value();
}

package org.solmerio.lib.commons.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are stored as values in an index. Such classes must be changed in a compatible way
 * only, since stored values have to stay readable after an update.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexValueClass {

	/** Whether the values are also contained in backups, so their serialized form must stay stable across versions. */
	boolean containedInBackup() default false;
}

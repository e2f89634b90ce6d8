package org.solmerio.engine.index.shared;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Metatag that annotates a field as being an option that is configurable by the user. 
 *
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionFieldDescription {

	/**
	 * @return Provide a name that gets displayed to the user 
	 */
	String name();
	
	/**
	 * @return Explain in a few words what happens when setting this option 
	 */
	String description() default "";
	
	/**
	 * @return List names of field values of additional options that influence the result but are not explicitly set by this option.  
	 * Usually, this is required when the described option is actually derived from one or more lower level options, e.g. when the
	 * field value is automatically set by some other part of the configuration.
	 */
	String[] dependentOptions() default {};
	
	/**
	 * @return True, when the option should be hidden from users and rather be automatically initialized with some default value
	 * (manual initialization is still possible) 
	 */
	boolean hidden() default false;
}

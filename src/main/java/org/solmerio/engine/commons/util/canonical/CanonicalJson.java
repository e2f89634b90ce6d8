package org.solmerio.engine.commons.util.canonical;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

/**
 * Marks a collection property whose elements have no meaningful order, and defines the order in
 * which its elements are written in canonical JSON, so that equal contents give equal JSON.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface CanonicalJson {

	/** The order of the elements. */
	OrderBy ordering();

	/**
	 * Order of collection elements: by the given comparator, or by the JSON values of the given
	 * properties of the elements, in the given precedence.
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target({})
	@interface OrderBy {

		/** The comparator class; needs a no-argument constructor. */
		@SuppressWarnings("rawtypes")
		Class<? extends Comparator> comparator() default NaturalOrdering.class;

		/** The properties of the elements to order by. */
		String[] properties() default {};

		/** Orders {@link Comparable} elements by their natural order. */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		class NaturalOrdering implements Comparator<Comparable> {

			@Override
			public int compare(Comparable first, Comparable second) {
				return first.compareTo(second);
			}
		}
	}
}

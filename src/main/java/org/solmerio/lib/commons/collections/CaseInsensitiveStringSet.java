package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A set of strings that compares them ignoring case.
 */
public class CaseInsensitiveStringSet extends TreeSet<String> {

	private static final long serialVersionUID = 1L;

	/** Constructor with initial elements. */
	public CaseInsensitiveStringSet(Collection<String> elements) {
		super(String.CASE_INSENSITIVE_ORDER);
		addAll(elements);
	}
}

package org.solmerio.lib.commons.collections;

import java.util.TreeMap;

/**
 * A map with string keys that compares them ignoring case.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}

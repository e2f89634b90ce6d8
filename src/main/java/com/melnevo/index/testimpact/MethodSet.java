package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** The methods covered by one coverage unit (a test or an execution unit). */
public class MethodSet implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The methods. */
	private final HashSet<MethodId> methods;

	/** Constructor. */
	public MethodSet(Set<MethodId> methods) {
		this.methods = new HashSet<>(methods);
	}

	/** Returns the methods as a new set. */
	public Set<MethodId> toSet() {
		return new HashSet<>(methods);
	}
}

package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

/**
 * Represents a pair of a search path for #include-s and their respective search type
 */
public record IncludePathEntry(EIncludePathSearchType searchPathType,
		String searchPath) implements Serializable {

	@Override
	public String toString() {
		// The option and path are joined with one space, e.g. "-isystem /usr/include".
		return this.searchPathType.getOptionString() + " " + this.searchPath;
	}
}

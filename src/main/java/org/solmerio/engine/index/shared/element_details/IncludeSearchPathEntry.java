package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a pair of a search path for #include-s and their respective search type, i.e. whether they come from
 * -I, -iquote, ... compiler arguments.
 */
@IndexValueClass(containedInBackup = true)
public record IncludeSearchPathEntry(EIncludePathSearchType searchPathType,
		String searchPath) implements Serializable {

	@Override
	public String toString() {
		// The option and path are joined with one space, e.g. "-iquote src".
		// getIncludePathOptions() relies on this format.
		return this.searchPathType.getOptionString() + " " + this.searchPath;
	}
}

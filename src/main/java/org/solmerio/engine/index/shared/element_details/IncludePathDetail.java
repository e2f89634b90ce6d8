package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link TokenElementDetail} for storing information about the include paths of a qualified token element.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class IncludePathDetail extends TokenElementDetailBase {

	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 1L;

	/** List of include paths information. */
	@JsonProperty("includeSearchPaths")
	private final @ExportAsType("Array<{searchPathType: EIncludePathSearchType, searchPath: string}>")
	List<IncludeSearchPathEntry> includeSearchPaths = new ArrayList<>();

	/** Constructor */
	public IncludePathDetail() {
	}

	/** Adds search path with corresponding EIncludePathSearchType to the list of paths */
	public void addToPath(EIncludePathSearchType searchType, String pathElement) {
		// Entries are appended in call order, and duplicates are kept.
		includeSearchPaths.add(new IncludeSearchPathEntry(searchType, pathElement));
	}

	/** Add the content of another IncludePathDetail to the own detail */
	public void addToPath(IncludePathDetail searchPathDetail) {
		// The other detail's entries are appended after the existing ones; the entry objects are
		// shared.
		includeSearchPaths.addAll(searchPathDetail.includeSearchPaths);
	}

	/** Add paths with {@link EIncludePathSearchType#I_GCC} to the current path list */
	public void addToPath(Collection<String> pathElements) {
		// Every path is tagged as I_GCC regardless of which option it came from.
		pathElements.forEach(
				path -> includeSearchPaths.add(new IncludeSearchPathEntry(EIncludePathSearchType.I_GCC, path)));
	}

	/** Returns a list of include path search paths as strings */
	public List<String> getIncludeSearchPaths() {
		// The search type is dropped, so "-I /a" and "-isystem /a" both yield "/a".
		return includeSearchPaths.stream().map(IncludeSearchPathEntry::searchPath).toList();
	}

	/** Returns a list of include path search paths including the respective search types ( "-I /usr/x86/include" ) */
	public List<String> getIncludePathOptions() {
		// Each entry's toString joins option and path with one space, e.g. "-I /usr/x86/include".
		return includeSearchPaths.stream().map(Objects::toString).collect(Collectors.toList());
	}

	/** Returns the raw {@link List} of {@link IncludeSearchPathEntry} */
	public List<IncludeSearchPathEntry> getIncludeSearchPathEntries() {
		// This returns the backing list itself, so changes made through it alter this detail.
		return includeSearchPaths;
	}

}

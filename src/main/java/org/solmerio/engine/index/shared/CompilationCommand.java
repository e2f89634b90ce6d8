package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.IncludeSearchPathEntry;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The internal representation of a compilation command as {@link IncludePathDetail} and a list of definitions
 * ("#define").
 */
@IndexValueClass(containedInBackup = true)
public class CompilationCommand implements Serializable {

	/** SolmeRio's serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The include path detail */
	private final IncludePathDetail includePathDetail;

	/** The definitions used during the compile command, marked by '#define' */
	private final List<String> definitions;

	/** Constructor */
	public CompilationCommand(IncludePathDetail includePathDetail, List<String> definitions) {
		// Both values are kept as the same instances that were passed in, and getDefinitions hands
		// out that same list.
		this.includePathDetail = includePathDetail;
		this.definitions = definitions;
	}

	/** The include path detail */
	public IncludePathDetail getIncludePathDetail() {
		return includePathDetail;
	}

	/** The definitions used during the compile command, marked by '#define' */
	public List<String> getDefinitions() {
		return definitions;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Command: ");
		// Every entry and definition gets a leading space, so the prefix's own space doubles up.
		// For no include entries and definitions A and B, the result is "Command:  A B".
		for (IncludeSearchPathEntry entry : includePathDetail.getIncludeSearchPathEntries()) {
			builder.append(" ");
			builder.append(entry.toString());
		}
		for (String definition : definitions) {
			builder.append(" ");
			builder.append(definition);
		}
		return builder.toString();
	}

}

package org.solmerio.engine.architecture.assessment.shared;

import java.io.Serializable;

import org.solmerio.engine.architecture.format.ECodeMappingType;

/**
 * A code mapping of a component: a regular expression over type names (or
 * paths) or, for {@link ECodeMappingType#EXCLUDE_COMPONENT}, a component name.
 */
public class CodeMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The mapping type. */
	private final ECodeMappingType type;

	/** The pattern or component name. */
	private final String pattern;

	/** Constructor. */
	public CodeMapping(ECodeMappingType type, String pattern) {
		this.type = type;
		this.pattern = pattern;
	}

	/** Returns the mapping type. */
	public ECodeMappingType getType() {
		return type;
	}

	/** Returns the pattern (or component name). */
	public String getPattern() {
		return pattern;
	}

	@Override
	public String toString() {
		return type + ": " + pattern;
	}
}

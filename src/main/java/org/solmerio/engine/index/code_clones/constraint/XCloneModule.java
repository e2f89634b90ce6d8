package org.solmerio.engine.index.code_clones.constraint;

import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.PatternList;

/**
 * A module for cross module clone constraints: a name and the path patterns
 * that include and exclude the module's files.
 */
public class XCloneModule {

	/** The module of all paths no other module includes. */
	public static final XCloneModule DEFAULT_MODULE = new XCloneModule("DEFAULT_MODULE",
			new PatternList(Pattern.compile(".*")), new PatternList());

	/** The name. */
	private final String name;

	/** Patterns of included paths. */
	private final PatternList includes;

	/** Patterns of excluded paths. */
	private final PatternList excludes;

	/** Constructor. */
	public XCloneModule(String name, PatternList includes, PatternList excludes) {
		this.name = name;
		this.includes = includes;
		this.excludes = excludes;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the patterns of included paths. */
	public PatternList getIncludes() {
		return includes;
	}

	/** Returns the patterns of excluded paths. */
	public PatternList getExcludes() {
		return excludes;
	}
}

package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.List;

/** Exports the exception hierarchy of a project as a graph in the DOT language of Graphviz. */
public class ExporterExceptionsDot {

	/** The exception support of the language. */
	private final ILanguageSpecificExceptionSupport languageSupport;

	/** Constructor. */
	public ExporterExceptionsDot(ILanguageSpecificExceptionSupport languageSupport) {
		this.languageSupport = languageSupport;
	}

	/**
	 * Returns the DOT graph of the hierarchy of the language's exceptions and the given edges of the project: an
	 * arrow leads from each exception to the exception it inherits from.
	 */
	public String exportExceptionsHierarchy(List<ExceptionsTreeEdge> edges) {
		StringBuilder dot = new StringBuilder("digraph exceptions {\n");
		dot.append("\trankdir=BT;\n\tnode [shape=box];\n");
		for (ExceptionsTree root : new ExceptionsTreeManager(languageSupport).createExceptionsTree(edges)) {
			appendTree(dot, root);
		}
		return dot.append("}\n").toString();
	}

	/** Appends the nodes and edges of the tree. */
	private static void appendTree(StringBuilder dot, ExceptionsTree tree) {
		dot.append('\t').append(quote(tree.getName())).append(";\n");
		for (ExceptionsTree child : tree.getChildren()) {
			dot.append('\t').append(quote(child.getName())).append(" -> ").append(quote(tree.getName()))
					.append(";\n");
			appendTree(dot, child);
		}
	}

	/** Returns the name as a quoted DOT id. */
	private static String quote(String name) {
		return '"' + name.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}

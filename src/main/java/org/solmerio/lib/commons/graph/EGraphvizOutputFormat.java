package org.solmerio.lib.commons.graph;

import java.util.Locale;

/** Output formats of the {@link GraphvizGenerator}. */
public enum EGraphvizOutputFormat {

	/** Scalable vector graphics. */
	SVG;

	/** Returns the format name as understood by Graphviz' "-T" option. */
	public String getFormatName() {
		return name().toLowerCase(Locale.ROOT);
	}
}

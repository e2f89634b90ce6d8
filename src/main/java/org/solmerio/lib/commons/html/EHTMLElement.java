package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML elements written by the {@link HTMLWriter}. */
public enum EHTMLElement {

	/** Link. */
	A,

	/** Body. */
	BODY,

	/** Heading 1. */
	H1,

	/** Heading 2. */
	H2,

	/** Head. */
	HEAD,

	/** Document root. */
	HTML,

	/** List item. */
	LI,

	/** Meta data. */
	META,

	/** Paragraph. */
	P,

	/** Preformatted text. */
	PRE,

	/** Style sheet. */
	STYLE,

	/** Title. */
	TITLE,

	/** Unordered list. */
	UL;

	/** Returns the tag name. */
	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}
}

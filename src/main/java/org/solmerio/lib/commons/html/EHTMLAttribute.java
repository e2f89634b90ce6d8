package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML attributes written by the {@link HTMLWriter}. */
public enum EHTMLAttribute {

	/** Content of a meta element. */
	CONTENT,

	/** Link target. */
	HREF,

	/** HTTP header of a meta element. */
	HTTP_EQUIV;

	/** Returns the attribute name, e.g. "http-equiv" for {@link #HTTP_EQUIV}. */
	public String getName() {
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}

package org.solmerio.engine.index.shared.element_details;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A {@link TokenElementDetail} for a hidden element within its category. */
@IndexValueClass
public class HiddenTokenElementDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}

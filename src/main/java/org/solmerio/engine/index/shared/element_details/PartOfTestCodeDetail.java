package org.solmerio.engine.index.shared.element_details;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A {@link TokenElementDetail} that marks an element as part of test code. */
@IndexValueClass
public class PartOfTestCodeDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}

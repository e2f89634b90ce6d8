package org.solmerio.engine.index.shared.element_details;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A {@link TokenElementDetail} for an element that was added due to an uploaded architecture specification. */
@IndexValueClass
public class UploadedArchitectureTokenElementDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}

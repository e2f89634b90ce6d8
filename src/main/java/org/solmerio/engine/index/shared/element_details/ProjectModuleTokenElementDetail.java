package org.solmerio.engine.index.shared.element_details;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A {@link TokenElementDetail} for an element within a project module. */
@IndexValueClass
public class ProjectModuleTokenElementDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}

package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class of the details attached to a token element (e.g. its code scope, include paths or
 * whether it is hidden). An element holds at most one relevant detail of each type.
 */
@IndexValueClass
public abstract class TokenElementDetailBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}

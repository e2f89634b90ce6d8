package org.solmerio.engine.index.diff;

import java.util.List;

import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * An element prepared for a normalized diff: its statements normalized as for
 * the clone detection.
 */
public class NormalizedDiffElement {

	/** The element. */
	private final TokenElementInfo element;

	/** The normalized units. */
	private final List<Unit> units;

	/** Constructor. */
	public NormalizedDiffElement(TokenElementInfo element) {
		this.element = element;
		this.units = FastUnifiedNormalization.getNormalizedUnits(element);
	}

	/** Returns the element. */
	public TokenElementInfo getElement() {
		return element;
	}

	/** Returns the normalized units. */
	public List<Unit> getUnits() {
		return units;
	}
}

package org.solmerio.engine.index.shared.element_details;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link TokenElementDetail} for storing information about the TGA attributes of a qualified token element.
 */
@IndexValueClass
public class CodeScopeDetail extends TokenElementDetailBase {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The code scope of the token element. */
	private final String codeScope;

	/** Information whether the token element is enabled for checking via TGA. */
	private final boolean tgaEnabled;

	/** Information whether the token element is enabled for voting via TGA. */
	private final boolean votingEnabled;

	/** Information whether the token element counts as LOC for metric calculations via TGA. */
	private final boolean includedInLocCalculation;

	/** Constructor */
	public CodeScopeDetail(String codeScope, boolean tgaEnabled, boolean votingEnabled,
			boolean includedInLocCalculation) {

		// The values are stored as given; codeScope may be null.
		this.codeScope = codeScope;
		// The three flags are independent. Nothing here makes voting or LOC counting depend on TGA
		// checking.
		this.tgaEnabled = tgaEnabled;
		this.votingEnabled = votingEnabled;
		this.includedInLocCalculation = includedInLocCalculation;
	}

	/** Returns the code scope. */
	public String getCodeScope() {
		return codeScope;
	}

	/** Returns whether TGA checking is enabled */
	public boolean isTgaEnabled() {
		return tgaEnabled;
	}

	/** Returns whether voting is enabled */
	public boolean isVotingEnabled() {
		return votingEnabled;
	}

	/** Returns true if the token element counts as a line of code */
	public boolean isIncludedInLocCalculation() {
		return includedInLocCalculation;
	}
}

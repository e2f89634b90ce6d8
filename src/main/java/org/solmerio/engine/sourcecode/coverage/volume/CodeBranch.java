package org.solmerio.engine.sourcecode.coverage.volume;

import java.io.Serializable;

/**
 * A branch of the control flow: the (1-based) line of the decision, the outcome it stands for (e.g. "if-true") and
 * the first line that runs when the branch is taken (-1 if the branch leaves the enclosing code).
 */
public class CodeBranch implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The line of the decision. */
	private final int startLine;

	/** The outcome of the decision. */
	private final String decision;

	/** The first line run when the branch is taken; -1 if none is known. */
	private final int targetLine;

	/** Constructor. */
	public CodeBranch(int startLine, String decision, int targetLine) {
		this.startLine = startLine;
		this.decision = decision;
		this.targetLine = targetLine;
	}

	/** @see #startLine */
	public int getStartLine() {
		return startLine;
	}

	/** @see #decision */
	public String getDecision() {
		return decision;
	}

	/** @see #targetLine */
	public int getTargetLine() {
		return targetLine;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return decision + "@" + startLine + "->" + targetLine;
	}
}

package org.solmerio.engine.core.cancel;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown by an execution that stops early because it was canceled via
 * {@link ICancelable#cancel(boolean)}.
 */
public class ExecutionCanceledException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExecutionCanceledException(String message) {
		super(message);
	}
}

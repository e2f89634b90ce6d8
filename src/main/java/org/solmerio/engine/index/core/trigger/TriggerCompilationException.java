package org.solmerio.engine.index.core.trigger;

/** Thrown if a trigger cannot be compiled from its analysis step, e.g. for invalid index accesses. */
public class TriggerCompilationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public TriggerCompilationException(Throwable cause) {
		super(cause);
	}
}

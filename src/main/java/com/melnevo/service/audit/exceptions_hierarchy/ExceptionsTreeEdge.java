package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.Objects;

/** An edge of the exception hierarchy: an exception, the exception it inherits from and where it is defined. */
public class ExceptionsTreeEdge {

	/** The name of the exception. */
	private final String exceptionName;

	/** The name of the exception it inherits from. */
	private final String parentExceptionName;

	/** Where the exception is defined. */
	private final EExceptionSource exceptionSource;

	/** Constructor. */
	public ExceptionsTreeEdge(String exceptionName, String parentExceptionName, EExceptionSource exceptionSource) {
		this.exceptionName = exceptionName;
		this.parentExceptionName = parentExceptionName;
		this.exceptionSource = exceptionSource;
	}

	/** Returns the name of the exception. */
	public String getExceptionName() {
		return exceptionName;
	}

	/** Returns the name of the exception it inherits from. */
	public String getParentExceptionName() {
		return parentExceptionName;
	}

	/** Returns where the exception is defined. */
	public EExceptionSource getExceptionSource() {
		return exceptionSource;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ExceptionsTreeEdge that)) {
			return false;
		}
		return exceptionName.equals(that.exceptionName) && parentExceptionName.equals(that.parentExceptionName)
				&& exceptionSource == that.exceptionSource;
	}

	@Override
	public int hashCode() {
		return Objects.hash(exceptionName, parentExceptionName, exceptionSource);
	}

	@Override
	public String toString() {
		return exceptionName + " -> " + parentExceptionName;
	}
}

package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.List;

/** The exceptions a language brings along and the root(s) of its exception hierarchy. */
public interface ILanguageSpecificExceptionSupport {

	/** Returns the edges of the exception hierarchy of the language and its common libraries. */
	List<ExceptionsTreeEdge> getLanguageSpecificExceptions();

	/** Whether the exception with the given name is a root of the language's exception hierarchy. */
	boolean isRootException(String exceptionName);
}

package org.solmerio.engine.service.api.util;

import java.util.Optional;

/** Provides the values of form fields sent in the body of a request. */
@FunctionalInterface
public interface IMultiPartFormDataProvider {

	/** Returns the value of the form field with the given name, if present. */
	Optional<String> getParameter(String name);
}

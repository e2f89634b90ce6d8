package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.MatrixParam;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.lang.annotation.Annotation;

import org.glassfish.jersey.media.multipart.FormDataParam;

/** Determines the name of a resource method parameter from its JAX-RS annotations. */
public class JerseyParameterNameProvider {

	/** Name used if the parameter has no name giving annotation. */
	private static final String UNKNOWN_PARAMETER_NAME = "parameter";

	/**
	 * Returns the name given by the parameter annotation (e.g.
	 * {@link QueryParam}) among the given annotations.
	 */
	public static String getParameterNameFromAnnotations(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotation instanceof QueryParam queryParam) {
				return queryParam.value();
			} else if (annotation instanceof PathParam pathParam) {
				return pathParam.value();
			} else if (annotation instanceof FormParam formParam) {
				return formParam.value();
			} else if (annotation instanceof FormDataParam formDataParam) {
				return formDataParam.value();
			} else if (annotation instanceof HeaderParam headerParam) {
				return headerParam.value();
			} else if (annotation instanceof CookieParam cookieParam) {
				return cookieParam.value();
			} else if (annotation instanceof MatrixParam matrixParam) {
				return matrixParam.value();
			} else if (annotation instanceof javax.ws.rs.QueryParam queryParam) {
				return queryParam.value();
			} else if (annotation instanceof javax.ws.rs.PathParam pathParam) {
				return pathParam.value();
			}
		}
		return UNKNOWN_PARAMETER_NAME;
	}
}

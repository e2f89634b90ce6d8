package com.melnevo.commons.annotation;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import org.atteo.classindex.processor.ClassIndexProcessor;

/**
 * Annotation processor that adds to the class index read by {@link ClassIndexUtils} (beside classindex's own
 * processor, which lists the {@code @IndexAnnotated} annotations and {@code @IndexSubclasses} types) the
 * JAX-RS annotations by which the REST API finds its endpoints and providers.
 */
public class MelnevoClassIndexProcessor extends ClassIndexProcessor {

	/** Constructor. */
	public MelnevoClassIndexProcessor() {
		indexAnnotations(Path.class, Provider.class);
	}
}

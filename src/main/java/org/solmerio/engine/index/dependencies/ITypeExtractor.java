package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Interface for scanning for types in a file. */
public interface ITypeExtractor {

	/**
	 * Extracts a list of types which can occur in an import in the given input. This does not return the actual types,
	 * but only the types that can be imported. So for Java this would be a list with a single element for the file,
	 * while e.g. for C#, this may return a list of namespaces for the resource, which may be imported separately.
	 * 
	 * @param uniformPath
	 *            logical path for the file, for which types shall be scanned
	 * @param content
	 *            the content of the file, for which types will be scanned.
	 * @param language
	 *            the language for the file content.
	 */
	List<Type> extractTypes(String uniformPath,
			String content, ELanguage language) throws SolmeRioException;

	/**
	 * When a file is changed which corresponds to a list of types, this returns the files that may have different
	 * dependencies for those types (i.e. that need to be recomputed).
	 */
	List<String> getPathsToRecompute(String uniformPath,
			TokenElementIndex tokenElementIndex) throws StorageException;
}

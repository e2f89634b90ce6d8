// Stand-in for the check framework's macro providers (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import java.util.List;

/** Provides macro definitions to the C preprocessor. */
public interface IMacroProvider {

	/** Returns all macros that are defined. */
	List<MacroDefinition> getAllDefines();
}

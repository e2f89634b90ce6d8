// Stand-in for the check framework's empty macro provider (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import java.util.Collections;
import java.util.List;

/** Provides no macros. */
public class EmptyMacroProvider implements IMacroProvider {

	@Override
	public List<MacroDefinition> getAllDefines() {
		return Collections.emptyList();
	}
}

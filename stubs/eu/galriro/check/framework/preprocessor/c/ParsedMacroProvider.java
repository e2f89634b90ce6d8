// Stand-in for the check framework's parsed macro provider (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The macros currently defined while the C preprocessor runs; #define and #undef change them. */
public class ParsedMacroProvider implements IMacroProvider {

	private final Map<String, MacroDefinition> definitions = new LinkedHashMap<>();

	/** Constructor without macros. */
	public ParsedMacroProvider() {
		// no macros
	}

	/** Constructor with the given macros. */
	public ParsedMacroProvider(List<MacroDefinition> definitions) {
		for (MacroDefinition definition : definitions) {
			define(definition);
		}
	}

	/** Constructor with the macros of the given provider. */
	public ParsedMacroProvider(IMacroProvider provider) {
		this(provider.getAllDefines());
	}

	/** Defines (or redefines) a macro. */
	public void define(MacroDefinition definition) {
		definitions.put(definition.macroName, definition);
	}

	/** Removes the definition of the macro. */
	public void undefine(String name) {
		definitions.remove(name);
	}

	/** Returns the definition of the macro, or null. */
	public MacroDefinition get(String name) {
		return definitions.get(name);
	}

	@Override
	public List<MacroDefinition> getAllDefines() {
		return new ArrayList<>(definitions.values());
	}
}

// Stand-in for the check framework's overlay macro provider (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Provides the macros of a base provider, overlaid by macros defined on this provider. */
public class OverlayMacroProvider implements IMacroProvider {

	private final IMacroProvider base;

	private final Map<String, MacroDefinition> overlay = new LinkedHashMap<>();

	/** Constructor. */
	public OverlayMacroProvider(IMacroProvider base) {
		this.base = base;
	}

	/**
	 * Defines a macro as with {@code #define name value}; the name may carry a parameter list such as
	 * {@code MAX(a,b)}.
	 */
	public void define(String name, String value) {
		MacroDefinition definition = MacroDefinition.parse(name + " " + (value == null ? "" : value), null);
		if (definition != null) {
			overlay.put(definition.macroName, definition);
		}
	}

	@Override
	public List<MacroDefinition> getAllDefines() {
		Map<String, MacroDefinition> all = new LinkedHashMap<>();
		for (MacroDefinition definition : base.getAllDefines()) {
			all.put(definition.macroName, definition);
		}
		all.putAll(overlay);
		return new ArrayList<>(all.values());
	}
}

package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link TokenElementDetail} for storing macro definitions which act as the initial state before the processing of the
 * respective code file.
 */
@ExportToTypeScript
@IndexValueClass
public class InitialMacroDefinitionsDetail extends TokenElementDetailBase {

	/**
	 * Serialization version ID.
	 */
	private static final long serialVersionUID = 1L;

	/** The macro definitions. */
	@JsonProperty("definitions")
	public final List<MacroDefinition> definitions;

	/**
	 * Instantiates this {@link TokenElementDetail} instance to represent macro definitions.
	 */
	public InitialMacroDefinitionsDetail(List<MacroDefinition> macroDefinitions) {
		// The list is stored as given. The field is final but public, so its contents can still
		// change.
		this.definitions = macroDefinitions;
	}

	/**
	 * Returns all macro definitions that are considered object macros,
	 * i.e. only macro names without any argument.
	 */
	public List<MacroDefinition> getObjectMacroDefinitions() {
		// The two getters split definitions by isFunctionMacro, so every definition appears in
		// exactly one of them.
		return CollectionUtils.filter(definitions, definition -> !definition.isFunctionMacro);
	}

	/**
	 * Returns all macro definitions that are considered function macros,
	 * i.e. macro names that additionally have an argument list.
	 */
	public List<MacroDefinition> getFunctionMacroDefinitions() {
		// A new filtered list is built on each call, and definitions are not modified.
		return CollectionUtils.filter(definitions, definition -> definition.isFunctionMacro);
	}
}

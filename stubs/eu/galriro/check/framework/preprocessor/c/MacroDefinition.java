// Stand-in for the check framework's macro definition (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A macro defined with #define: object-like (no parameter list) or function-like. */
public class MacroDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name, optional parameter list and body of a definition (the text after "#define"). */
	private static final Pattern DEFINITION_PATTERN = Pattern
			.compile("(?s)\\s*([A-Za-z_$][A-Za-z0-9_$]*)(\\(([^)]*)\\))?(.*)");

	/** The name of the macro. */
	@JsonProperty("macroName")
	public final String macroName;

	/** The parameter names, or null for an object-like macro; a variadic macro ends with "...". */
	@JsonProperty("parameters")
	public final List<String> parameters;

	/** The replacement text. */
	@JsonProperty("body")
	public final String body;

	/** Where the macro was defined, or null for macros that come from the configuration. */
	@JsonProperty("macroDeclarationLocation")
	public final TextRegionLocation macroDeclarationLocation;

	/** Whether the macro takes arguments (has a parameter list). */
	@JsonIgnore
	public final boolean isFunctionMacro;

	/** Constructor. */
	@JsonCreator
	public MacroDefinition(@JsonProperty("macroName") String macroName,
			@JsonProperty("parameters") List<String> parameters, @JsonProperty("body") String body,
			@JsonProperty("macroDeclarationLocation") TextRegionLocation macroDeclarationLocation) {
		this.macroName = macroName;
		this.parameters = parameters == null ? null : Collections.unmodifiableList(new ArrayList<>(parameters));
		this.body = body == null ? "" : body.strip();
		this.isFunctionMacro = parameters != null;
		this.macroDeclarationLocation = macroDeclarationLocation;
	}

	/** Parses the text after "#define"; returns null if it does not start with a name. */
	public static MacroDefinition parse(String definition, TextRegionLocation location) {
		Matcher matcher = DEFINITION_PATTERN.matcher(CPreprocessingUtils.replaceLineContinuationChars(definition));
		if (!matcher.matches()) {
			return null;
		}
		List<String> parameters = null;
		if (matcher.group(2) != null) {
			parameters = new ArrayList<>();
			for (String parameter : matcher.group(3).split(",")) {
				if (!parameter.isBlank()) {
					parameters.add(parameter.strip());
				}
			}
		}
		return new MacroDefinition(matcher.group(1), parameters, matcher.group(4), location);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MacroDefinition definition)) {
			return false;
		}
		return macroName.equals(definition.macroName) && Objects.equals(parameters, definition.parameters)
				&& body.equals(definition.body)
				&& Objects.equals(macroDeclarationLocation, definition.macroDeclarationLocation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(macroName, parameters, body);
	}

	@Override
	public String toString() {
		String head = macroName;
		if (parameters != null) {
			head += "(" + String.join(", ", parameters) + ")";
		}
		return "#define " + head + (body.isEmpty() ? "" : " " + body);
	}
}

package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;

/** Extends the details of IEC 61131-3 structured text files by information read from their code. */
public class IEC61131ContentUtils {

	/** The declaration sections whose variables are inputs. */
	private static final Set<String> INPUT_SECTIONS = Set.of("VAR_INPUT", "VAR_IN_OUT");

	/** The declaration sections whose variables are declared elsewhere (global and class variables). */
	private static final Set<String> EXTERNAL_SECTIONS = Set.of("VAR_EXTERNAL", "VAR_GLOBAL");

	/** The declaration sections whose variables are local. */
	private static final Set<String> LOCAL_SECTIONS = Set.of("VAR", "VAR_TEMP", "VAR_OUTPUT", "VAR_STAT");

	/** The qualifier keywords that may follow the keyword of a declaration section. */
	private static final Set<String> SECTION_QUALIFIERS = Set.of("CONSTANT", "RETAIN", "NON_RETAIN", "PERSISTENT");

	/** The keyword that ends a declaration section. */
	private static final String END_SECTION = "END_VAR";

	/**
	 * Returns the details with a {@link VariableDeclarationDetail} that holds the variables declared in the
	 * declaration sections (VAR_INPUT ... END_VAR etc.) of the file, with their types. Without parsed entities the
	 * details are returned unchanged.
	 */
	public static List<TokenElementDetailBase> getAndExtendIecDetails(String uniformPath,
			List<TokenElementDetailBase> details, @Nullable List<ShallowEntity> entities,
			BasicTokenElementIndex basicTokenElementIndex) {
		if (entities == null || entities.isEmpty()) {
			return details;
		}
		VariableDeclarationDetail declarations = new VariableDeclarationDetail();
		String section = null;
		boolean typeFollows = false;
		boolean skipToEndOfDeclaration = false;
		List<String> names = new ArrayList<>();
		for (IToken token : entities.get(0).getAllTokensOfFile()) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				continue;
			}
			String text = token.getText().toUpperCase();
			if (INPUT_SECTIONS.contains(text) || EXTERNAL_SECTIONS.contains(text) || LOCAL_SECTIONS.contains(text)) {
				section = text;
				names.clear();
				typeFollows = false;
				skipToEndOfDeclaration = false;
			} else if (END_SECTION.equals(text)) {
				section = null;
			} else if (section == null) {
				continue;
			} else if (text.equals(";")) {
				names.clear();
				typeFollows = false;
				skipToEndOfDeclaration = false;
			} else if (skipToEndOfDeclaration) {
				continue;
			} else if (typeFollows) {
				// the type follows the colon, e.g. "a, b : INT := 5;"
				addDeclarations(declarations, section, names, token.getText());
				skipToEndOfDeclaration = true;
			} else if (text.equals(":")) {
				typeFollows = true;
			} else if (!text.equals(",") && !SECTION_QUALIFIERS.contains(text)) {
				names.add(token.getText());
			}
		}

		List<TokenElementDetailBase> result = new ArrayList<>(details);
		result.removeIf(VariableDeclarationDetail.class::isInstance);
		result.add(declarations);
		return result;
	}

	/** Adds the variables with the names and type to the section's kind of variables. */
	private static void addDeclarations(VariableDeclarationDetail declarations, String section, List<String> names,
			String type) {
		if (names.isEmpty()) {
			return;
		}
		for (String name : names) {
			if (INPUT_SECTIONS.contains(section)) {
				declarations.addInputVariable(name, type);
			} else if (EXTERNAL_SECTIONS.contains(section)) {
				declarations.addExternalVariable(name, type);
			} else {
				declarations.addLocalVariable(name, type);
			}
		}
	}
}

package org.solmerio.engine.index.dependencies.abap.ddic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.abap.AbapDependencyCollection;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts dependencies for ABAP DDIC elements from their field definitions.
 */
public class AbapDdicDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Multiline mode, so each line is matched on its own. Group 1 is the text after the first '@'
	 * on a line, up to trailing whitespace. Lines without '@' are left alone.
	 */
	private static final Pattern ANNOTATION_PATTERN = Pattern.compile("(?m)^[^@]*@(.*?)\\s*$");

	/**
	 * DOTALL with a greedy prefix anchors on the last "define <kind> <name> {" in the text. Group
	 * 1 runs to the last '}', and matches() accepts only whitespace after that brace.
	 */
	private static final Pattern DEFINITION_CONTENT_PATTERN = Pattern.compile("(?s)(?m)^.*define\\s+\\w+\\s+\\S+\\s*\\{(.*)\\}\\s*");

	/**
	 * Each statement ends at a ';' that is not included in group 1. Trailing text with no ';'
	 * after it is never turned into a statement.
	 */
	private static final Pattern DEFINTIION_STATMENT_SPLIT_PATTERN = Pattern.compile("([^;]*);");
	private static final Set<String> BUILT_IN_TYPE_KINDS = new HashSet<>(
			Arrays.asList("any", "object", "data", "pre_defined"));
	private AbapDependencyCollection dependencyCollection;
	private String elementText;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		// Per-call state is kept in fields, so one instance must not serve two extractions at the
		// same time.
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment,
				dependencyExtractionIndexes.abapThirdPartyPathsIndex);
		elementText = tokenElementInfo.getText();

		UniqueAbapElementName ownElementName = AbapUtils.createElementNameFromPath(uniformPath);
		List<DdicFieldDefinitionStatement> definitionStatements = parseDdicSource();

		switch (ownElementName.getObjectType()) {
		case TABL:
		case STRU:
			extractDependenciesFromTableOrStructure(definitionStatements);
			break;
		case DOMA:
			extractDependenciesFromDomain(definitionStatements);
			break;
		case DTEL:
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "type");
			break;
		case TTYP:
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "row_type");
			break;
		case VIEW:
			extractDependencyFromViews(definitionStatements);
			break;
		default:
			break;
		}
		return Collections.singletonList(new TypeDependencies(ownElementName.getUniqueName(),
				dependencyCollection.getDependencies()));
	}

	/**
	 * Splits the {@link #elementText} into individual DDIC field definition
	 * statements.
	 */
	private List<DdicFieldDefinitionStatement> parseDdicSource() {
		List<DdicFieldDefinitionStatement> definitionStatements = new ArrayList<>();
		// Annotations are replaced by underscores of the same length, so offsets in the filtered
		// text equal offsets in elementText. getTextAtRegion relies on this when it reads from the
		// unfiltered text.
		String filteredText = filterAnnotations(elementText);

		Matcher m = DEFINITION_CONTENT_PATTERN.matcher(filteredText);
		if (!m.matches()) {
			LOGGER.warn(uniformPath + " is not a ABAP DDIC content.");
			return definitionStatements;
		}
		String content = m.group(1);

		// Offsets found inside content are relative to group 1, so contentOffset is added to map
		// them back to the full text.
		int contentOffset = m.start(1);
		m = DEFINTIION_STATMENT_SPLIT_PATTERN.matcher(content);
		while (m.find()) {
			definitionStatements.add(new DdicFieldDefinitionStatement(
					uniformPath, filteredText, m.start(1) + contentOffset,
					m.end(1) + contentOffset));
		}

		return definitionStatements;
	}

	/**
	 * Replaces all annotations with underscores. The lines are kept intact.
	 * 
	 * @see #parseDdicSource()
	 */
	/* package */static String filterAnnotations(String unfilteredText) {
		Matcher matcher = ANNOTATION_PATTERN.matcher(unfilteredText);

		StringBuilder filteredText = new StringBuilder();

		int currentOffset = 0;
		while (matcher.find()) {
			// Keeps everything up to and including the '@' and replaces only the captured part.
			// For example, "  @Foo.bar : 1" becomes "  @" followed by 11 underscores.
			filteredText.append(unfilteredText.substring(currentOffset, matcher.start(1)));
			filteredText.append(StringUtils.fillString(matcher.group(1).length(), '_'));
			currentOffset = matcher.end(1);
		}

		// Appends the text after the last annotation, or the whole text if there are no
		// annotations.
		filteredText.append(unfilteredText.substring(currentOffset));

		return filteredText.toString();
	}

	/**
	 * finds dependencies in the {@code table} field.
	 */
	private void extractDependencyFromViews(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			}
		}
	}

	/**
	 * Adds dependencies found in a data element declaration (a DTEL or the row
	 * type of a TTYP).
	 * 
	 * @param definitionStatements
	 *            all definition statements of the element to check
	 * @param typeFieldName
	 *            the field name of the type field, i.e. either {@code type}
	 *            (for DTEL) or {@code row_type} (for TTYP). If a built-in type
	 *            is used, none of these fields will be set.
	 */
	private void extractDependencyFromDataElementsOrRowTypes(
			List<DdicFieldDefinitionStatement> definitionStatements, String typeFieldName)
			throws StorageException {
		String kind = null;
		TextRegionLocation typeLocation = null;
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("kind".equals(fieldDefinitionStatement.getFieldName())) {
				// If a field occurs more than once, the last occurrence wins, both here and for
				// the type location.
				kind = getTextAtRegion(fieldDefinitionStatement.getAssignedType());
			}
			if (typeFieldName.equals(fieldDefinitionStatement
					.getFieldName())) {
				typeLocation = fieldDefinitionStatement.getAssignedType();
			}
		}
		// A missing or built-in kind yields no dependency. A null typeLocation is ignored by
		// addDependency.
		if (kind != null && !BUILT_IN_TYPE_KINDS.contains(kind)) {
			// Compared case-insensitively, so both "doma" and "DOMA" restrict the target to
			// domains.
			if (EAbapObjectType.DOMA.name().equalsIgnoreCase(kind)) {
				addDependency(typeLocation, EnumSet.of(EAbapObjectType.DOMA));
			} else {
				addDependency(typeLocation, EAbapObjectType.ALL_DDIC_DATA_TYPES);
			}
			return;
		}
	}

	/**
	 * finds fields foreign key table and field types.
	 */
	private void extractDependenciesFromTableOrStructure(
			List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement definitionStatement : definitionStatements) {
			// Every statement that parses as "name : type" contributes its type as a DTEL
			// candidate. A statement without a foreign key yields a null table, which is skipped.
			addDependency(definitionStatement.getAssignedType(),
					EnumSet.of(EAbapObjectType.DTEL));
			addDependency(definitionStatement.getForeignKeyTable(),
					EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
		}
	}

	/**
	 * finds the dependency in the first {@code value_table} field.
	 */
	private void extractDependenciesFromDomain(
			List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("value_table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
				// Only the first value_table statement is used.
				return;
			}
		}
	}
	

	/**
	 * Adds a dependency if necessary. The dependency will not be added if the
	 * {@link TextRegionLocation} is null. It will also not be added if the
	 * dependency is an {@link #isAbapBuiltInType(String)}
	 * 
	 * @param typeLocation
	 *            the found type, as a {@link TextRegionLocation}.
	 * @param possibleObjectTypes
	 *            the object types to check for.
	 */
	private void addDependency(TextRegionLocation typeLocation,
			EnumSet<EAbapObjectType> possibleObjectTypes)
			throws StorageException {
		if (typeLocation == null) {
			return;
		}
		String dependencyText = getTextAtRegion(typeLocation);
		if (!isAbapBuiltInType((dependencyText))) {
			dependencyCollection.addDependency(dependencyText, typeLocation,
					possibleObjectTypes);
		}
	}

	/**
	 * returns true if the dependency text is an ABAP built-in type (determined
	 * by the ABAP prefix)
	 */
	private static boolean isAbapBuiltInType(String dependencyText) {
		// Case-insensitive, so "abap.char(10)" and "ABAP.CHAR(10)" are both skipped.
		return dependencyText.toUpperCase().startsWith("ABAP.");
	}

	/**
	 * @return the text at a {@link TextRegionLocation} within the underlying
	 *         {@link #elementText}
	 */
	private String getTextAtRegion(TextRegionLocation location) {
		// Offsets come from the filtered text and are valid here only because filtering preserves
		// length.
		return elementText.substring(location.getRawStartOffset(), location.getRawEndOffset());
	}
}

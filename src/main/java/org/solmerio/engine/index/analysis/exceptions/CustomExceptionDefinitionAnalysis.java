package org.solmerio.engine.index.analysis.exceptions;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Finds the classes of the changed Java and C# files that define an exception of their own: a class whose (first)
 * base class is named like an exception ("...Exception", "...Error" or "Throwable"). The finding lies on the first
 * line of the class and names the base class, as the exceptions hierarchy services read it.
 */
public class CustomExceptionDefinitionAnalysis extends FindingsSynchronizingAnalyzingStepBase {

	/** Category of the findings. */
	public static final String CATEGORY = "Exception Handling";

	/** Group of the findings. */
	public static final String GROUP = "Custom Exception Definition";

	/** Partition of the findings. */
	private static final String FINDINGS_PARTITION = "custom-exception-findings";

	/** Prefix of the message, followed by the name of the base class. */
	private static final String MESSAGE_PREFIX = GROUP + " which inherits from: ";

	@Override
	public void execute() throws StorageException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (TokenElementInfo element : getContentIndexCache()
				.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			if (element == null || (element.getLanguage() != ELanguage.JAVA && element.getLanguage() != ELanguage.CS)) {
				continue;
			}
			List<ShallowEntity> types = ShallowEntityTraversalUtils.selectEntities(
					element.getShallowEntitiesWithoutPreprocessorTokens(),
					entity -> entity.getType() == EShallowEntityType.TYPE);
			for (ShallowEntity type : types) {
				String baseClass = getBaseClass(type);
				if (baseClass != null && isExceptionName(baseClass)) {
					findings.add(element.getUniformPath(), new IndexFinding(GROUP, CATEGORY, MESSAGE_PREFIX + baseClass,
							new TextRegionLocation(element.getUniformPath(), type.getStartOffset(),
									type.getStartOffset(), type.getStartLine(), type.getStartLine())));
				}
			}
		}
		synchronizeFindings(findings, FINDINGS_PARTITION);
	}

	/**
	 * Returns the simple name of the first base type in the header of the type ("extends" in Java, ":" in C#), or
	 * <code>null</code> if it has none.
	 */
	private static String getBaseClass(ShallowEntity type) {
		String baseClass = null;
		boolean inBase = false;
		int typeParameterDepth = 0;
		for (IToken token : type.includedTokens()) {
			if (token.getType() == ETokenType.LBRACE) {
				break;
			}
			if (!inBase && token.getType() == ETokenType.LT) {
				typeParameterDepth++;
			} else if (!inBase && token.getType() == ETokenType.GT) {
				typeParameterDepth--;
			} else if (!inBase && token.getType() == ETokenType.RSHIFT) {
				typeParameterDepth -= 2;
			} else if (typeParameterDepth > 0) {
				continue;
			} else if (token.getText().equals("extends") || token.getType() == ETokenType.COLON) {
				inBase = true;
			} else if (inBase && token.getType() == ETokenType.IDENTIFIER) {
				baseClass = token.getText();
			} else if (inBase && token.getType() != ETokenType.DOT) {
				break;
			}
		}
		return baseClass;
	}

	/** Returns whether the class name is that of an exception. */
	private static boolean isExceptionName(String name) {
		return name.endsWith("Exception") || name.endsWith("Error") || name.equals("Throwable");
	}
}

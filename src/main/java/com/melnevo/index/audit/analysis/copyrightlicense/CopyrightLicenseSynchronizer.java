package com.melnevo.index.audit.analysis.copyrightlicense;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link CopyrightLicenseIndex} in line with the elements of the content index: a file's entry is its first
 * comment that names a copyright or license, with the license type that the comment names. Files without such a
 * comment have no entry.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CopyrightLicenseSynchronizer extends AnalysisStepBase {

	/** The delta of the elements. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The elements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The copyright comments of the files. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CopyrightLicenseIndex copyrightLicenseIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> pathsToRemove = new ArrayList<>(contentDelta.getDeletedKeysAsStrings());
		PairList<String, LicenseInfoElement> entriesToStore = new PairList<>();
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			String comment = elements.get(i) == null ? null : findCopyrightComment(elements.get(i));
			if (comment == null) {
				pathsToRemove.add(changedPaths.get(i));
			} else {
				entriesToStore.add(changedPaths.get(i),
						new LicenseInfoElement(changedPaths.get(i), comment, determineLicenseType(comment)));
			}
		}
		copyrightLicenseIndex.removeValues(pathsToRemove);
		copyrightLicenseIndex.setValues(entriesToStore);
	}

	/** Returns the first comment of the element that names a copyright or license, or null. */
	private static String findCopyrightComment(TokenElementInfo element) {
		for (IToken token : element.getTokens()) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				String text = token.getText().toLowerCase(Locale.ROOT);
				if (text.contains("copyright") || text.contains("license") || text.contains("licence")) {
					return token.getText();
				}
			}
		}
		return null;
	}

	/** Returns the license type that the comment names ({@link ELicenseType#UNDEFINED} if none). */
	/* package */ static ELicenseType determineLicenseType(String comment) {
		String text = comment.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		if (text.contains("affero") || text.contains("agpl")) {
			return ELicenseType.AGPL;
		}
		if (text.contains("lesser general public") || text.contains("library general public")
				|| text.contains("lgpl")) {
			return ELicenseType.LGPL;
		}
		if (text.contains("gnu general public") || text.contains("gpl")) {
			return ELicenseType.GPL;
		}
		if (text.contains("mozilla public")) {
			return ELicenseType.MPL;
		}
		if (text.contains("eclipse public")) {
			return ELicenseType.EPL;
		}
		if (text.contains("apache license")) {
			return ELicenseType.APACHE;
		}
		if (text.contains("mit license") || text.contains("permission is hereby granted, free of charge")) {
			return ELicenseType.MIT;
		}
		if (text.contains("bsd") || text.contains("redistribution and use in source and binary forms")) {
			return ELicenseType.BSD;
		}
		return ELicenseType.UNDEFINED;
	}
}

/*
 * Turns spec items into ReferenceResolvedSpecItem objects by counting the references stored in the
 * reference index under each item's internal id, split into test and code references. The
 * single-item resolve does one index lookup. The list variant fetches all reference lists in one
 * getValues call and pairs them with the items by position. Both hand the counting to
 * resolveReferences.
 */
package com.melnevo.service.requirements_tracing.references;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolvedSpecItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Counts the code and test references that point to spec items.
 */
public class SpecItemCodeReferenceResolver {

	public static ReferenceResolvedSpecItem resolve(SpecItemCodeReferenceIndex referenceIndex,
			ImportedLinksAndTypeResolvedSpecItem item) throws StorageException {
		List<SpecItemCodeReference> references = referenceIndex.getValue(item.getId().getInternalId());
		return resolveReferences(item, references);
	}

	/**
	 * Resolves the given list of spec items and adds the number of code/test references to a new
	 * {@link ReferenceResolvedSpecItem}.
	 */
	public static List<ReferenceResolvedSpecItem> resolve(SpecItemCodeReferenceIndex referenceIndex,
			List<ImportedLinksAndTypeResolvedSpecItem> items) throws StorageException {
		// The ids are collected in item order, so the returned lists line up index by index with
		// items for the pairing below.
		List<ArrayList<SpecItemCodeReference>> references = referenceIndex.getValues(
				items.stream().map(MelnevoIssue::getId)
						.map(MelnevoIssue.MelnevoIssueId::getInternalId).collect(
								Collectors.toList()));
		List<ReferenceResolvedSpecItem> result = new ArrayList<>(items.size());
		CollectionUtils.forEach(items, references,
				(item, reference) -> result.add(resolveReferences(item, reference)));
		return result;
	}

	private static ReferenceResolvedSpecItem resolveReferences(ImportedLinksAndTypeResolvedSpecItem baseItem,
			List<SpecItemCodeReference> references) {
		// An item with no stored references yields zero counts instead of failing in the loop.
		if (references == null) {
			references = List.of();
		}
		int codeReferenceCount = 0;
		int testReferenceCount = 0;
		// Each reference counts exactly once, so for example [test, code, code] gives 2 code
		// references and 1 test reference.
		for (SpecItemCodeReference reference : references) {
			if (reference.isTestReference()) {
				testReferenceCount++;
			} else {
				codeReferenceCount++;
			}
		}
		return new ReferenceResolvedSpecItem(baseItem, codeReferenceCount, testReferenceCount);
	}

}

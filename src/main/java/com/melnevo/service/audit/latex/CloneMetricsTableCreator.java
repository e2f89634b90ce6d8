/*
 * Supplies the cloning table for LatexTableCreatorBase. It has three rows: the number of clone
 * classes, the longest clone length in units and the largest instance count of a clone class. Each
 * row holds one value per project, in the order of projectAccessors. Each of the three accessor
 * calls filters the clone classes again, so every project reads the clone index three times.
 */
package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Creates the table of the code clones: clone classes, the longest clone and the most clone instances. */
public class CloneMetricsTableCreator extends LatexTableCreatorBase {

	/** Constructor. */
	public CloneMetricsTableCreator(EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
			ProjectDataAccessor... subProjectAccessors) {
		super(language, mainProjectAccessor, subProjectAccessors);
	}

	@Override
	protected String getCaption() {
		return language.getMessage(EAuditMessageKey.CLONING);
	}

	@Override
	protected PairList<String, List<Object>> createRows() throws StorageException {
		List<Object> cloneClasses = new ArrayList<>();
		List<Object> longestClones = new ArrayList<>();
		List<Object> mostInstances = new ArrayList<>();
		// A single pass fills all three lists together, so position i in each list is the same
		// project and lines up with the header columns written by createTable.
		for (ProjectDataAccessor accessor : projectAccessors) {
			cloneClasses.add(accessor.getNumberOfClones());
			longestClones.add(accessor.getLongestCloneMetric());
			mostInstances.add(accessor.getMostFrequentCloneMetric());
		}
		// The order of these rows is the order in which they appear in the table.
		PairList<String, List<Object>> rows = new PairList<>();
		rows.add(language.getMessage(EAuditMessageKey.CLONE_CLASSES), cloneClasses);
		rows.add(language.getMessage(EAuditMessageKey.LONGEST_CLONE), longestClones);
		rows.add(language.getMessage(EAuditMessageKey.MOST_CLONE_INSTANCES), mostInstances);
		return rows;
	}
}

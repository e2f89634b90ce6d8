package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Creates the table of the comment completeness: copyright findings and the age of tasks. */
public class CommentTableCreator extends LatexTableCreatorBase {

	/** Constructor. */
	public CommentTableCreator(EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
			ProjectDataAccessor... subProjectAccessors) {
		super(language, mainProjectAccessor, subProjectAccessors);
	}

	@Override
	protected String getCaption() {
		return language.getMessage(EAuditMessageKey.COMMENT_COMPLETENESS);
	}

	@Override
	protected PairList<String, List<Object>> createRows() throws StorageException {
		List<Object> copyrightFindings = new ArrayList<>();
		List<Object> medianTaskAges = new ArrayList<>();
		List<Object> meanTaskAges = new ArrayList<>();
		for (ProjectDataAccessor accessor : projectAccessors) {
			copyrightFindings.add(accessor.getNumberOfCopyrightCompletenessFindings());
			medianTaskAges.add(accessor.getTaskAgeMedianByMonths());
			meanTaskAges.add(accessor.getMeanTaskAgeByMonths());
		}
		// The order of these rows is the order in which they appear in the table.
		PairList<String, List<Object>> rows = new PairList<>();
		rows.add(language.getMessage(EAuditMessageKey.COPYRIGHT_FINDINGS), copyrightFindings);
		rows.add(language.getMessage(EAuditMessageKey.TASK_AGE_MEDIAN), medianTaskAges);
		rows.add(language.getMessage(EAuditMessageKey.TASK_AGE_MEAN), meanTaskAges);
		return rows;
	}
}

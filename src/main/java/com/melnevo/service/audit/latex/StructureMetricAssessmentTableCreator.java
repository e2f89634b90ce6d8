package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates the table assessing a structure metric (file size, method length, nesting depth) by the findings its
 * analyzer creates: the number of files, of findings and of files with findings.
 */
public class StructureMetricAssessmentTableCreator extends LatexTableCreatorBase {

	/** The caption. */
	private final String caption;

	/** The label of the metric. */
	private final String metricLabel;

	/** The type id of the findings of the metric. */
	private final String findingTypeId;

	/** Constructor. */
	public StructureMetricAssessmentTableCreator(String caption, String metricLabel, String findingTypeId,
			EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
			ProjectDataAccessor... subProjectAccessors) {
		super(language, mainProjectAccessor, subProjectAccessors);
		this.caption = caption;
		this.metricLabel = metricLabel;
		this.findingTypeId = findingTypeId;
	}

	@Override
	protected String getCaption() {
		return caption;
	}

	@Override
	protected PairList<String, List<Object>> createRows() throws StorageException {
		List<Object> files = new ArrayList<>();
		List<Object> findings = new ArrayList<>();
		List<Object> affectedFiles = new ArrayList<>();
		for (ProjectDataAccessor accessor : projectAccessors) {
			files.add(accessor.getMetricValue("Files"));
			findings.add(accessor.getNumberOfFindings(findingTypeId));
			affectedFiles.add(accessor.getNumberOfFilesWithFindings(findingTypeId));
		}
		PairList<String, List<Object>> rows = new PairList<>();
		rows.add(language.getMessage(EAuditMessageKey.FILES), files);
		rows.add(metricLabel + ": " + language.getMessage(EAuditMessageKey.FINDINGS), findings);
		rows.add(metricLabel + ": " + language.getMessage(EAuditMessageKey.AFFECTED_FILES), affectedFiles);
		return rows;
	}
}

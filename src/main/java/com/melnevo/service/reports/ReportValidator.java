package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.ReportSlideBase;

import jakarta.ws.rs.BadRequestException;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks a quality report before it is stored: it needs a name, a profile whose default project exists, and slides
 * with distinct ids.
 */
public class ReportValidator {

	/** The report to check. */
	private final QualityReport report;

	/** Constructor. */
	public ReportValidator(QualityReport report) {
		this.report = report;
	}

	/** Throws a {@link BadRequestException} naming the first fault of the report. */
	public void validateReportOrThrow(IndexLayer indexLayer) throws StorageException {
		if (report.getMetaInfo() == null || StringUtils.isEmpty(report.getMetaInfo().getName())) {
			throw new BadRequestException("The report has no name.");
		}
		if (report.getReportProfile() == null || report.getReportProfile().getDefaultProjectSetting() == null
				|| report.getReportProfile().getDefaultProjectSetting().getProjectId() == null) {
			throw new BadRequestException("The report has no default project.");
		}
		if (indexLayer.openProjectIndex().tryResolveProject(report.getReportProfile().getDefaultProjectSetting().getProjectId())
				.isEmpty()) {
			throw new BadRequestException("The default project of the report does not exist: "
					+ report.getReportProfile().getDefaultProjectSetting().getProjectId());
		}
		Set<String> slideIds = new HashSet<>();
		for (ReportSlideBase<?, ?> slide : report.getSlides()) {
			if (slide.getId() != null && !slideIds.add(slide.getId())) {
				throw new BadRequestException("Duplicate slide id in report: " + slide.getId());
			}
		}
	}
}

package com.melnevo.index.report.generic;

import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/**
 * Parses findings given in the generic external findings format ({@link ExternalFindingFileData}). The finding types
 * must be registered as custom external findings descriptions; a finding's group is its type ID, as the findings
 * schema of the custom findings tool names it.
 */
public class GenericExternalFindingsParser extends ReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether findings of unknown types are skipped instead of failing the report. */
	private final boolean ignoreUnknownFindingTypes;

	/** Constructor. */
	public GenericExternalFindingsParser(boolean ignoreUnknownFindingTypes) {
		this.ignoreUnknownFindingTypes = ignoreUnknownFindingTypes;
	}

	/** Parses the findings of the files into the infos. */
	public void parseReport(List<ExternalFindingFileData> files) throws ReportParserException {
		try {
			for (ExternalFindingFileData file : files) {
				parseFile(file);
			}
		} catch (StorageException e) {
			throw new ReportParserException("Could not read the findings descriptions: " + e.getMessage(), e);
		}
	}

	private void parseFile(ExternalFindingFileData file) throws ReportParserException, StorageException {
		if (file.getPath() == null) {
			throw new ReportParserException("Findings without a path were given.");
		}
		Optional<String> uniformPath = resolveUniformPath(file.getPath());
		if (uniformPath.isEmpty()) {
			LOGGER.warn("Skipping findings for unknown file " + file.getPath());
			return;
		}
		List<DetachedFinding> findings = new ArrayList<>();
		for (ExternalFindingFileData.ExternalFindingData data : file.getFindings()) {
			ExternalFindingsDescription description = findingsGroupDescriptionIndex
					.getDescription(data.getFindingTypeId(), EAnalysisTool.CUSTOM);
			if (description == null) {
				if (ignoreUnknownFindingTypes) {
					continue;
				}
				throw new ReportParserException("Unknown finding type ID: " + data.getFindingTypeId()
						+ ". Finding types must be added as external findings descriptions first.");
			}
			if (data.getStartLine() < 1 || data.getEndLine() < data.getStartLine()) {
				throw new ReportParserException("Invalid line region " + data.getStartLine() + "-"
						+ data.getEndLine() + " in " + file.getPath());
			}
			TextRegionLocation location = new TextRegionLocation(uniformPath.get(), -1, -1, data.getStartLine(),
					data.getEndLine());
			findings.add(new DetachedFinding(description.getTypeId(), EAnalysisTool.CUSTOM.getReadableName(),
					data.getMessage(), location));
		}
		infos.addInfo(new ExternalAnalysisImportInfoFindings(uniformPath.get(), findings));
	}
}

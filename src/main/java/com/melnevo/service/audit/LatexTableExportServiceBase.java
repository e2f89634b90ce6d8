package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.CloneMetricsTableCreator;
import com.melnevo.service.audit.latex.CommentTableCreator;
import com.melnevo.service.audit.latex.LatexTableCreatorBase;
import com.melnevo.service.audit.latex.ProjectDataAccessor;
import com.melnevo.service.audit.latex.StructureMetricAssessmentTableCreator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.analysis.structure.LOCAnalyzer;
import org.solmerio.engine.index.analysis.structure.LongestStatementListAnalyzerBase;
import org.solmerio.engine.index.analysis.structure.ShallowParsedStatementNestingDepthAnalyzer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Abstract base class for creating tables to copy into LaTex-documents.
 * 
 */
public abstract class LatexTableExportServiceBase extends ApiBase {

	/**
	 * Returns the String representation of the requested table.
	 * 
	 * @param tableType
	 *            Type of table to be created.
	 * @param language
	 *            Language to be used in table creation.
	 * @param mainProjectAccessor
	 *            ProjectDataAccessor for the project containing the uniform
	 *            paths to query data.
	 * @param subProjectAccessors
	 *            Accessor to additional projects to include in table. The ID of
	 *            the projects will be extracted from them as well.
	 * 
	 * @return String representation of table.
	 */
	protected static String getLatexTable(EAuditExportTable tableType, EAuditExportLanguage language,
			ProjectDataAccessor mainProjectAccessor, ProjectDataAccessor... subProjectAccessors)
					throws StorageException {
		// subProjectAccessors may be empty. The main accessor is always passed on to the creator.
		LatexTableCreatorBase tableCreator = getTableCreator(tableType, language, mainProjectAccessor,
				subProjectAccessors);
		return tableCreator.createTable();
	}

	/**
	 * Returns a table creator for the given parameters.
	 * 
	 * @see LatexTableExportServiceBase#getLatexTable(EAuditExportTable,
	 *      EAuditExportLanguage, ProjectDataAccessor, ProjectDataAccessor...)
	 */
	private static LatexTableCreatorBase getTableCreator(EAuditExportTable tableType,
			EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
			ProjectDataAccessor... subProjectAccessors) throws AssertionError {
		// The three structure tables share one creator class and differ only in title, metric
		// label and finding type ID.
		switch (tableType) {
		case FILE_SIZE:
			return new StructureMetricAssessmentTableCreator(
					"File Size Assessment", "File Size",
					LOCAnalyzer.getFindingTypeId(), language, mainProjectAccessor, subProjectAccessors);
		case METHOD_LENGTH:
			return new StructureMetricAssessmentTableCreator(
					"Method Length Assessment", "Method Length",
					LongestStatementListAnalyzerBase.getFindingTypeId(), language, mainProjectAccessor,
					subProjectAccessors);
		case NESTING_DEPTH:
			return new StructureMetricAssessmentTableCreator(
					"Nesting Depth Assessment", "Nesting Depth",
					ShallowParsedStatementNestingDepthAnalyzer.getFindingTypeId(), language, mainProjectAccessor,
					subProjectAccessors);
		case CLONING:
			return new CloneMetricsTableCreator(language, mainProjectAccessor, subProjectAccessors);
		case COMMENT_COMPLETENESS:
			return new CommentTableCreator(language, mainProjectAccessor, subProjectAccessors);
		default:
			// fail is expected to throw, as the AssertionError in the signature shows. The null
			// return is only there to end the branch.
			CCSMAssert.fail("Unknown table type: " + tableType);
			return null;
		}
	}

	/**
	 * Returns a {@link ProjectDataAccessor} for the project with the given
	 * {@code projectName}, which will be aliased as {@code projectAlias}.
	 */
	protected ProjectDataAccessor createProjectDataAccessor(String projectName, String projectAlias,
			UniformPath uniformPath) throws StorageException {
		ProjectStorageSystem projectStorageSystem = this.serviceInfo
				.getProjectStorageSystem(new PublicProjectId(projectName));
		// Always reads the head of the project's default branch, independent of any commit
		// parameter.
		HistoryAccessOption defaultBranchHistoryOption = HistoryAccessOption
				.readHead(getDefaultBranchName(projectStorageSystem));
		// The project name and the alias are both wrapped as public project IDs. The alias is what
		// identifies the project in the tables.
		return new ProjectDataAccessor(projectStorageSystem, defaultBranchHistoryOption,
				new PublicProjectId(projectName), new PublicProjectId(projectAlias), uniformPath);
	}

	/** Parameters used in {@link LatexTableExportServiceBase}. */
	protected static class LatexTableExportParameters {
		/** Language of the requested table(s). */
		@Parameter(description = "The language in which a table is created.", required = true)
		@QueryParam("language")
		protected EAuditExportLanguage language;

		/** Type of the requested table(s). */
		@Parameter(description = "The table types containing specific metrics.", required = true)
		@QueryParam("table-type")
		protected List<EAuditExportTable> metrics;
	}
}

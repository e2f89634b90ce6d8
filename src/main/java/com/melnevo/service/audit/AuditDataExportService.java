package com.melnevo.service.audit;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.audit.csv.AuditOptionAndMetricDataRow;
import com.melnevo.service.audit.latex.ProjectDataAccessor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Exports the profile options and metrics for the given audit perspective in a CSV file.
 */
@Path("api/projects/{project}/audit/data-export")
public class AuditDataExportService extends ApiBase {

	/**
	 * The same "General" name serves as indicator and group for project-wide rows. The exception
	 * section also reuses GENERAL_GROUP under its own indicator.
	 */
	private static final String GENERAL_INDICATOR = "General";
	private static final String GENERAL_GROUP = "General";
	private static final String EXCEPTION_HANDLING_QUALITY_INDICATOR = "Exception Handling";
	private static final String EXCEPTION_CATCH_GROUP_NAME = "Catch";
	private static final String EXCEPTION_THROW_GROUP_NAME = "Throw";

	/**
	 * Text written into the CSV in place of a null option value or metric value.
	 */
	private static final String NO_VALUE = "<no value>";

	/**
	 * Headers of the CSV that are written if the method "downloadAuditData" is called.
	 */
	private static final String[] HEADER = { "Quality Indicator", "Analysis Group", "Option Name",
			"Option Value", "Metric Value" };

	/**
	 * Field names of the rows that are written into the CSV row by row.
	 */
	private static final String[] FIELDS = { "qualityIndicator", "analysisGroup", "optionName", "optionValue",
			"metricValue" };

	/**
	 * The order must match HEADER and FIELDS column by column. A null in the first three columns
	 * makes the writer throw. A null option or metric value is written as NO_VALUE.
	 */
	private final CellProcessor[] processors = new CellProcessor[] {
			// quality indicator name
			new NotNull(),
			// analysis group
			new NotNull(),
			// option name
			new NotNull(),
			// option value
			new ConvertNullTo(NO_VALUE),
			// metric value
			new ConvertNullTo(NO_VALUE) };

	/**
	 * Set by initService on each request. Every add* method reads these fields, so initService
	 * must run first.
	 */
	private ProjectDataAccessor projectDataAccessor;
	private AnalysisProfile analysisProfile;

	/** Metrics, data and profile with it's options and metrics */
	private ArrayList<AuditOptionAndMetricDataRow> rows;

	/**
	 * Downloads CSV file with the latest metric and profile data.
	 */
	@Operation(summary = "Get audit data", description = "Download audit result data for export. Result data is represented with a CSV file.")
	@Path("{uniformPath: .*}")
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Produces("text/csv")
	public Response downloadAuditData(
			@Parameter(description = "The uniform path") @PathParam("uniformPath") UniformPath uniformPath)
			throws StorageException, IOException {
		// Must run before the CSV is built, because the accessor and profile it sets are used by
		// every row method.
		initService(serviceInfo.getPrimaryPublicId(), uniformPath);

		return ResponseUtils.getFileDownloadResponse(getProfileAndMetricsCSV(), MoreMediaTypes.TEXT_CSV_TYPE,
				serviceInfo.getPrimaryPublicId() + "-audit-data.csv");
	}

	/**
	 * Initializes the information from the service environment that is necessary for serving requests.
	 */
	private void initService(PublicProjectId projectId, UniformPath uniformPath) throws StorageException {
		// Metrics are read at the head of the default branch, limited to the given uniform path.
		projectDataAccessor = new ProjectDataAccessor(getProjectStorageSystem(), readDefaultBranchHead(), projectId,
				null, uniformPath);

		analysisProfile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(getProjectStorageSystem());
	}

	/** Returns all profiles and metrics as CSV string */
	private String getProfileAndMetricsCSV() throws StorageException, IOException {
		// Rows are rebuilt from scratch for each download, so rows from an earlier call are not
		// carried over.
		rows = new ArrayList<>();

		// General project metrics
		addGeneralProjectMetrics();

		// options and metrics of the quality indicators and analysis groups
		addIndexedMetrics();

		// additional metrics of the analysis groups
		addAdditionalMetrics();

		// The CSV order comes from the natural ordering of AuditOptionAndMetricDataRow, not from
		// the order in which the sections below add rows.
		Collections.sort(rows);

		return createCSV();
	}

	/** Adds one metric row to the CSV */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, String optionValue,
			Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, optionValue, metricValue));
	}

	/** Adds one metric row without the option value to the CSV */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, Object metricValue) {
		// The option value stays null and is written as NO_VALUE.
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, null, metricValue));
	}

	/**
	 * Adds one general metric row to the csv file.
	 */
	private void addRowForGeneralMetric(String optionName) throws AssertionError {
		Object metricValue = projectDataAccessor.getMetricValue(optionName);
		// General metrics are truncated to whole numbers, for example 1234.9 becomes 1234. A
		// non-Number value fails the assertion instead of producing a row.
		if (metricValue instanceof Number number) {
			addRowFor(GENERAL_INDICATOR, GENERAL_GROUP, optionName, number.intValue());
		} else {
			CCSMAssert.fail(
					"General metric value has type " + metricValue.getClass() + " instead of the expected type Number.");
		}
	}

	/**
	 * Adds one metric row for comment completeness options and additional metrics to the csv file.
	 */
	private void addRowForCommentMetric(String optionName, Object metricValue) {
		// Rows added here sort together with the profile's own "Comment Completeness" option rows.
		addRowFor("Documentation", "Comment Completeness", optionName, metricValue);
	}

	/**
	 * Adds one metric row for exception handling options and additional metrics to the csv file.
	 */
	private void addRowForExceptionMetric(String analysisGroup, String optionName, Object metricValue) {
		addRowFor(EXCEPTION_HANDLING_QUALITY_INDICATOR, analysisGroup, optionName, metricValue);
	}

	/**
	 * Adds one metric row for code clone options and additional metrics to the csv file.
	 */
	private void addRowForCloningMetric(String optionName, Object metricValue) {
		addRowFor("Redundancy", "Code Clones", optionName, metricValue);
	}

	/**
	 * Looks up the values for the general metrics that are not included in the profile but consist
	 * of default metrics of melnevo.
	 */
	private void addGeneralProjectMetrics() throws AssertionError {
		// These three names must exist as Number metrics in the accessor, or
		// addRowForGeneralMetric fails.
		addRowForGeneralMetric("Files");
		addRowForGeneralMetric("Lines of Code");
		addRowForGeneralMetric("Source Lines of Code");
	}

	/**
	 * Adds the data rows for all options of the analysis profile's quality indicators.
	 */
	private void addIndexedMetrics() throws AssertionError {
		// Only the embedded analysis profile read in initService is used.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			addRowsForQualityIndicator(qualityIndicator);
		}
	}

	/**
	 * These rows are appended after the profile rows, but the final sort decides where they
	 * appear.
	 */
	private void addAdditionalMetrics() throws StorageException, AssertionError {
		addAdditionalCloningMetrics();
		addAdditionalExceptionMetrics();
		addAdditionalCommentMetrics();
	}

	private void addAdditionalCommentMetrics() throws StorageException, AssertionError {
		addRowForCommentMetric("Task age median by months", projectDataAccessor.getTaskAgeMedianByMonths());
		addRowForCommentMetric("Mean task age by months", projectDataAccessor.getMeanTaskAgeByMonths());
		addRowForCommentMetric("Copyright Completeness", projectDataAccessor.getNumberOfCopyrightCompletenessFindings());
	}

	private void addAdditionalExceptionMetrics() throws StorageException, AssertionError {

		addRowForExceptionMetric(GENERAL_GROUP, "Custom exceptions", projectDataAccessor.getNumberOfCustomExceptions());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with high level catch",
				projectDataAccessor.getNumberOfFilesWithHighLevelCatch());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with Null Pointer Exception catch",
				projectDataAccessor.getNumberOfFilesWithNullPointerExceptionCatch());
		addRowForExceptionMetric(EXCEPTION_THROW_GROUP_NAME, "Files with high level throws",
				projectDataAccessor.getNumberOfFilesWithHighLevelThrows());

		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Empty Catch Blocks",
				projectDataAccessor.getNumberOfEmptyCatchBlocks());
	}

	private void addAdditionalCloningMetrics() throws StorageException {
		addRowForCloningMetric("Longest Clone", projectDataAccessor.getLongestCloneMetric());
		addRowForCloningMetric("Most Clone Instances", projectDataAccessor.getMostFrequentCloneMetric());
		addRowForCloningMetric("Clones", projectDataAccessor.getNumberOfClones());
		addRowForCloningMetric("Most frequent clone", projectDataAccessor.getMostFrequentCloneMetric());
	}

	/**
	 * Adds all data rows for one quality indicator.
	 */
	private void addRowsForQualityIndicator(QualityIndicator qualityIndicator) throws AssertionError {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			// Only groups whose exact, case-sensitive name is in GROUP_NAMES contribute rows.
			// Options of all other groups are left out of the export.
			if (GROUP_NAMES.contains(analysisGroup.getName())) {
				addRowsForAnalysisGroup(qualityIndicator, analysisGroup);
			}
		}
	}

	/**
	 * Adds all data rows for one analysis group.
	 */
	private void addRowsForAnalysisGroup(QualityIndicator qualityIndicator, AnalysisGroup analysisGroup)
			throws AssertionError {
		for (String optionName : analysisGroup.getOptionNames()) {
			// An option without a matching metric in the schema still gets a row, with its metric
			// shown as NO_VALUE.
			if (projectDataAccessor.metricSchemaHasValue(optionName)) {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), projectDataAccessor.getMetricValue(optionName));
			} else {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), null);
			}
		}
	}

	/** Creates a CSV String from all current data rows. */
	private String createCSV() throws IOException {
		StringWriter stringWriter = new StringWriter();
		// try-with-resources closes and flushes the bean writer before the buffer is read. The
		// Excel preference writes comma-separated, quoted cells.
		try (ICsvBeanWriter beanWriter = new CsvBeanWriter(stringWriter, CsvPreference.EXCEL_PREFERENCE)) {
			beanWriter.writeHeader(HEADER);
			for (AuditOptionAndMetricDataRow line : rows) {
				beanWriter.write(line, FIELDS, processors);
			}
		}

		// Read only after the writer is closed, so the last row is included.
		return stringWriter.toString();
	}


	/** Names of the analysis groups whose options are exported. */
	private static final Set<String> GROUP_NAMES = new HashSet<>();
	static {
		// Names must match AnalysisGroup.getName() exactly for addRowsForQualityIndicator to pick
		// the group up.
		GROUP_NAMES.add("Comment Completeness");
		GROUP_NAMES.add("Code Clones");
		GROUP_NAMES.add("File Size");
		GROUP_NAMES.add("Method Length");
		GROUP_NAMES.add("Nesting Depth");
	}
}

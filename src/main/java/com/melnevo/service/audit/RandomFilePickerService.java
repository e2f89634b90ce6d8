/*
 * Picks up to ten random files under a uniform path for manual audit review, keeping only files
 * whose Source Lines of Code value lies within an inclusive range and whose path matches a regex.
 * The endpoint fills in a match-all regex when none is given and resolves the commit to a history
 * option. It then opens the metric directory index and the public metric schema, and draws
 * candidate paths at random without replacement. Each candidate is checked for size first and path
 * second.
 */
package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Gives endpoint to retrieve random files in range of certain SLOC size.
 */
@Path("api/projects/{project}/random-files")
public class RandomFilePickerService extends ApiBase {
	/** Minimum file size of randomly retrieved file parameter name. */
	public static final String MIN_FILE_SIZE_PARAMETER_NAME = "min";

	/** Maximum file size of randomly retrieved file parameter name. */
	public static final String MAX_FILE_SIZE_PARAMETER_NAME = "max";

	/**
	 * Regex filter to only show filtered file paths, for example '*.java' for files
	 * ending with '.java'.
	 */
	public static final String REGEX_FILTER_PARAMETER_NAME = "regex";

	/** Uniform path to pick the random files from parameter name. */
	public static final String UNIFORM_PATH_PARAMETER_NAME = "uniform-path";

	/**
	 * Upper bound on how many files one request returns.
	 */
	private static final int NUMBER_OF_FILES = 10;

	/**
	 * Creates an API response for files, picked randomly for manual review.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Select random files.", description = "Select files randomly for manual review in an audit.", tags = "Audit")
	public List<CodeFileInfo> getRandomFilesInRange(
			@Parameter(description = "The minimum file size in SLoC to be a valid selection.", required = true) @QueryParam(MIN_FILE_SIZE_PARAMETER_NAME) int min,
			@Parameter(description = "The maximum file size in SLoC to be a valid selection.", required = true) @QueryParam(MAX_FILE_SIZE_PARAMETER_NAME) int max,
			@Parameter(description = "Filters the randomly picked files by Java Regex" + "(e.g. '*.java' only shows files ending with '.java')", required = true, allowEmptyValue = true) @QueryParam(REGEX_FILTER_PARAMETER_NAME) Pattern regex,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the random files for.", allowEmptyValue = true, required = true) @QueryParam(UNIFORM_PATH_PARAMETER_NAME) UniformPath uniformPath)
			throws StorageException {

		if (regex == null) {
			// A missing regex means no path filtering; with find(), ".*" matches every path.
			regex = Pattern.compile(".*");
		}
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		return selectFilesRandomlyInRange(min, max, regex, historyOption, uniformPath);
	}

	/**
	 * Samples without replacement: each candidate path is examined at most once, so the result has
	 * no duplicates and may hold fewer than ten files.
	 */
	private List<CodeFileInfo> selectFilesRandomlyInRange(int minFileSize, int maxFileSize, Pattern regex,
			HistoryAccessOption historyOption, UniformPath uniformPath) throws StorageException {
		List<CodeFileInfo> result = new ArrayList<>();

		// This list is shrunk in place by the loop below, so it must be a mutable list.
		List<UniformPath> keys = AuditUtils.getSubUniformPaths(serviceInfo, historyOption, uniformPath);
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The schema is read from the unbranched view of the same history option; only its public
		// schema is used to locate metric values.
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();

		// Stops after ten accepted files or when every candidate has been tried, whichever comes
		// first.
		while (!keys.isEmpty() && result.size() < NUMBER_OF_FILES) {
			// Uniform index in [0, size), so every remaining path is equally likely.
			int random = ThreadLocalRandom.current().nextInt(0, keys.size());
			UniformPath key = keys.get(random);

			if (isWithinFileSizeRange(key.toString(), minFileSize, maxFileSize, metricDirectoryIndex, schema)) {
				// find() matches anywhere in the path, not the whole path, so "java" accepts
				// "src/java/A.kt".
				if (regex.matcher(key.toString()).find()) {
					result.add(CodeFileInfo.create(key, metricDirectoryIndex, schema));
				}
			}
			// Removed whether or not it was accepted, so rejected paths are never drawn again.
			keys.remove(key);
		}

		return result;
	}

	/**
	 * Both bounds are inclusive: with min 10 and max 50, a 50-SLOC file passes and a 51-SLOC file
	 * does not; if min is greater than max, no file passes.
	 */
	private static boolean isWithinFileSizeRange(String key, int minFileSize, int maxFileSize,
			MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException, AssertionError {
		MetricDirectoryEntry entry = metricDirectoryIndex.getMetricDirectoryEntry(key);
		Object metricValue = entry.getValue(
				schema
						.getValuePosition("Source Lines of Code"));
		// A file without a SLOC value fails the assertion instead of being skipped.
		CCSMAssert.isNotNull(metricValue, "Obtained metric value null.");
		if (!(metricValue instanceof Number fileSize)) {
			// A non-numeric metric value aborts the whole request with HTTP 500.
			throw new InternalServerErrorException("Obtained metric Value not a Number.");
		}
		// intValue() truncates fractional values, so 50.9 is compared as 50.
		return minFileSize <= fileSize.intValue() && fileSize.intValue() <= maxFileSize;
	}

}

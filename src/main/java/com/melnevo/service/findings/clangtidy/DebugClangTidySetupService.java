/*
 * Writes everything needed to rerun clang-tidy by hand for one project file at a given commit into
 * a directory on the server. storeExecutionSetup first resolves the file in the content index,
 * then clears the target directory and opens the indexes the runner reads from. Next it reads the
 * project's ClangTidySynchronizer trigger descriptor, and the three extract helpers take the
 * selected checks, the check options and the C check pattern from it. All of this, with the
 * include arguments from the meta index, goes to ClangTidyRunner. An unknown file fails before the
 * directory is touched, but a missing trigger fails only after the directory has been cleared.
 */
package com.melnevo.service.findings.clangtidy;

import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.service.findings.ServiceSetupUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.PropertyUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores a clang-tidy execution environment on the server.
 */
@Path("api/projects/{project}/debug/clang-tidy-execution-setup")
public class DebugClangTidySetupService extends ApiBase {

	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";

	/**
	 * Shown to API clients as the parameter help; the admin-only permission on the endpoint
	 * matches the warning given here.
	 */
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION =
			"The directory in which the service will store the execution environment. All current files in the directory will be deleted. "
					+ "The service requires admin permission since this can be abused.";

	/** Stores a clang-tidy execution environment on the server for the given file. */
	@SuppressWarnings("MelnevoUnknownType")
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Stores a clang-tidy execution setup for the given uniform path in the"
			+ " given directory. The file ClangTidyCommand.txt"
			+ " contains the exact command we execute to run clang-tidy.", description = "Stores a clang-tidy execution setup for the given uniform path in the given directory.", tags = "Source Code")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(description =
					TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
			@QueryParam("t") @Parameter(description =
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
							+ "This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException, IOException {
		// Looked up before the target directory is touched, so an unknown path fails without
		// deleting anything.
		TokenElementIndex contentIndex =
				openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(commit));
		TokenElementInfo subjectElement = contentIndex.getValue(uniformPath);
		// A null entry means the path does not exist at that commit, and the request fails with
		// IllegalArgumentException.
		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}

		// As the parameter description states, files already in this directory are deleted; the
		// directory then receives the generated setup.
		File targetDir = ServiceSetupUtils.setupCleanTargetDir(directoryPath);

		// All indexes are opened with a history option derived from the same commit descriptor, so
		// they describe the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class,
				historyAccessOption);
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(openProjectIndex(PathLookupIndex.class,
				historyAccessOption));

		ListMap<String, String> triggerProperties = determineTriggerProperties();
		Map<String, String> checkOptions = extractCheckOptions(triggerProperties);
		List<String> selectedChecks = extractSelectedChecks(triggerProperties);
		String enabledChecksForC = extractEnabledChecksForC(triggerProperties);
		ClangTidyRunner runner = new ClangTidyRunner(basicContentIndex, fileIncludeLookup, contentIndex,
				resolve(commit), checkOptions);
		// Turns the flat list of selected checks into one selector string per language, as the
		// runner expects.
		Map<ELanguage, String> checkSelectorByLanguage = ClangTidySynchronizer.buildCheckSelectors(selectedChecks);

		List<String> globalCompilerArguments =
				CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
						openProjectIndex(MetaIndex.class, null));

		// The runner gets a single-element list that holds only the requested file, with targetDir
		// as its output directory.
		runner.prepareAndRunClangTidy(Collections.singletonList(subjectElement), new CanonicalFile(targetDir),
				checkSelectorByLanguage, enabledChecksForC, globalCompilerArguments, true);

		return "Prepared the setup in " + directoryPath + ". Execute the command listed in check/ClangTidyCommand.txt to run the setup.";
	}

	/**
	 * Returns the first value of enabled-checks-for-c-regex, or an empty string when that key has
	 * no values; any further values are ignored.
	 */
	private static String extractEnabledChecksForC(ListMap<String, String> triggerProperties) {
		List<String> collection = triggerProperties.getCollection("enabled-checks-for-c-regex");
		if (collection.isEmpty()) {
			return "";
		}
		return collection.get(0);
	}

	/**
	 * Copies the values into a new list, so the caller works on its own list instead of the map's
	 * collection.
	 */
	private static List<String> extractSelectedChecks(ListMap<String, String> triggerProperties) {
		return new ArrayList<>(triggerProperties.getCollection("checks"));
	}

	/**
	 * Splits each check-options entry at its first comma into name and value, so a value may
	 * itself contain commas. For example, "readability-identifier-naming.FunctionCase,lower_case"
	 * yields the key readability-identifier-naming.FunctionCase and the value lower_case. A
	 * repeated name keeps the last value.
	 */
	private static Map<String, String> extractCheckOptions(ListMap<String, String> triggerProperties) {
		Map<String, String> checkOptions = new HashMap<>();
		List<String> options = triggerProperties.getCollection("check-options");
		for (String option : options) {
			int commaIndex = option.indexOf(',');
			// Rejects an entry without a comma (index -1) and an entry with a leading comma (index
			// 0), because neither has an option name.
			CCSMAssert.isTrue(commaIndex > 0, "Found no separator between option name and value in \"" + option + "\"");
			String optionKey = option.substring(0, commaIndex);
			String optionValue = option.substring(commaIndex + 1);
			checkOptions.put(optionKey, optionValue);
		}
		return checkOptions;
	}

	/**
	 * Fetches the trigger descriptor that the project stores under the ClangTidySynchronizer
	 * simple class name, then parses its lines into a multi-valued property map.
	 */
	private ListMap<String, String> determineTriggerProperties() throws StorageException, IOException {
		String clangTidyTriggerDescriptor =
				openProjectIndex(TriggerIndex.class, null).getTrigger(ClangTidySynchronizer.class.getSimpleName());
		// Without a configured ClangTidySynchronizer there is no check configuration to reproduce,
		// so the request fails with IllegalArgumentException.
		if (clangTidyTriggerDescriptor == null) {
			throw new IllegalArgumentException(
					"Did not find a ClangTidySynchronizer to determine enabled checks and options.");
		}

		ListMap<String, String> triggerProperties =
				PropertyUtils.parseProperties(StringUtils.splitLinesAsList(clangTidyTriggerDescriptor));
		// All three keys read by the extract helpers must be present in the parsed descriptor;
		// otherwise the assertion fails with a message about renamed options.
		CCSMAssert.isTrue(
				triggerProperties.getKeys().containsAll(Arrays.asList(
						"checks",
						"check-options",
						"enabled-checks-for-c-regex")),
				"Options of ClangTidySynchronizer have been renamed.");
		return triggerProperties;
	}
}

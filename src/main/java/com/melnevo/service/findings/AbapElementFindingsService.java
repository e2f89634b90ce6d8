/*
 * Serves findings for ABAP code, either for the whole code root or for one ABAP object. For a
 * single object, the object name is turned into a file name (function groups get the SAPL prefix
 * after any namespace), looked up in the path lookup index, and the candidate paths are filtered
 * by their parsed object type. The findings of the found path and of every path it transitively
 * includes, per the include index, are then fetched unpaged, merged, and sorted and paged once.
 * Both indexes are opened with the history option derived from the filter's commit, so the lookup
 * and the include resolution read the same state.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.service.findings.options.FindingSortOptions;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

@Path("api/projects/{project}/findings/abap")
public class AbapElementFindingsService extends ElementFindingsServiceBase implements IAbapElementFindingsServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Regex pattern to extract the namespace from fugr objects.
	 */
	private static final Pattern NAMESPACED_OBJECT_PATTERN = Pattern.compile("(![^!]+!)?(.*)");

	@Override
	public FindingsWithCount getAbapFindings(FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions) throws StorageException {
		// Whole-project variant: it starts at the code root with no object lookup or include
		// expansion, and passes the caller's paging straight through.
		return super.retrieveFilteredFindingsWithSortingAndPagination(UniformPath.codeRoot(),
				false, findingsFilterSettings, sortOptions, paginationOptions,
				false);
	}

	@Override
	public FindingsWithCount getAbapFindings(EAbapObjectType objectType, UniformPath sourceObject,
			FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions,
			boolean reportMissingObjects)
			throws StorageException {

		String abapFileName = sourceObject.getLastSegment();
		if (objectType == EAbapObjectType.FUGR) {
			// function groups are looked up by their SAPL program name, placed after an
			// optional namespace prefix
			Matcher matcher = NAMESPACED_OBJECT_PATTERN.matcher(abapFileName);
			// The trailing (.*) matches any text, including the empty string, so find() succeeds
			// for every name with this pattern.
			CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + abapFileName);
			// Group 1 keeps the delimiting exclamation marks, so for example !NS!FOO becomes
			// !NS!SAPLFOO.
			abapFileName = StringUtils.emptyIfNull(matcher.group(1)) + "SAPL" + matcher.group(2);
		}

		// The same history option is used for the path lookup here and for the include index
		// later, so both read the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());
		List<String> paths = lookupAbapObject(historyAccessOption, abapFileName);
		// Paths whose parsed object type differs from the requested one are dropped; if several
		// remain, findAny picks any one of them.
		Optional<UniformPath> uniformPath = paths.stream()
				.filter(path -> isOfType(path, objectType))
				.findAny()
				.map(UniformPathCompatibilityUtil::convert); // Compatibility step to current UniformPath version

		if (uniformPath.isEmpty()) {
			// A missing object gives a 404 only when the caller asks for it; otherwise an empty
			// result with all counts zero is returned.
			if (reportMissingObjects) {
				throw new NotFoundException("Source object not found.");
			}
			return new FindingsWithCount(Collections.emptyList(), 0, 0, 0);
		}

		if (objectType == EAbapObjectType.FUGR) {
			// For function groups the matched path is the SAPL program file, and findings are
			// gathered for its parent path instead.
			uniformPath = Optional.of(uniformPath.get().getParent());
		}
		return getFindingsConsiderTransitiveIncludes(findingsFilterSettings, sortOptions, paginationOptions,
				historyAccessOption, uniformPath.get());
	}

	/**
	 * The findings of all paths are merged first; sorting and pagination are then applied to the
	 * merged result.
	 */
	private FindingsWithCount getFindingsConsiderTransitiveIncludes(FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions,
			HistoryAccessOption historyAccessOption, UniformPath uniformPath) throws StorageException {
		AbapIncludeIndex includeIndex = openProjectIndex(AbapIncludeIndex.class,
				historyAccessOption);

		// Each part is fetched with FindingsPaginationOptions.all(), because paging before the
		// merge would drop findings that belong on the requested page of the combined list.
		FindingsWithCount resultFindingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(
				uniformPath,
				false,
				findingsFilterSettings, sortOptions, FindingsPaginationOptions.all(), false);
		// The include index returns included paths as strings, which are split on the uniform path
		// separator to rebuild a UniformPath; each result is merged into the running total.
		for (String path : includeIndex.getOutboundTransitive(uniformPath.toString())) {
			UniformPath includePath = UniformPath.of(path.split(UniformPathUtils.SEPARATOR));
			FindingsWithCount findingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(includePath,
					false,
					findingsFilterSettings, sortOptions, FindingsPaginationOptions.all(), false);
			resultFindingsWithCount = FindingsWithCount.merge(resultFindingsWithCount, findingsWithCount);
		}
		// Only after all parts are merged is the combined findings list sorted and cut to the
		// requested page.
		resultFindingsWithCount.setFindings(applySortingAndPagination(resultFindingsWithCount.getFindings(),
				sortOptions, paginationOptions));

		return resultFindingsWithCount;
	}

	private List<String> lookupAbapObject(HistoryAccessOption historyAccessOption, String objectName)
			throws StorageException {
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		// An exact lookup of the .abap file name is tried first; the second element of the
		// returned pair holds the matching paths.
		Optional<Pair<String, List<String>>> result = lookupIndex.lookupPath(objectName + ".abap");
		// Without an exact hit, the fallback returns paths ending in the name followed by
		// ").abap".
		if (result.isPresent()) {
			// exact match, return directly
			return result.get().getSecond();
		}

		// otherwise search by path suffix
		return lookupIndex.lookupSuffix(objectName + ").abap");
	}

	private static boolean isOfType(String uniformPath, EAbapObjectType objType) {
		ParsedAbapElementPath parsedPath;
		// A path that cannot be parsed as an ABAP element is logged and counted as not matching,
		// so it is skipped rather than failing the whole request.
		try {
			parsedPath = new ParsedAbapElementPath(uniformPath, false);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
		return parsedPath.getElementName().getObjectType() == objType;
	}
}

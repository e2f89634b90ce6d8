/*
 * Serves a CSV listing, for each test execution matched by a query, the methods its coverage data
 * says it executed, with each method's simple name and start and end lines. The handler resolves
 * the requested commit and opens every index with the same history access option, so all reads
 * reflect one point in history. It runs the query over the test-link keys and keeps only
 * test-execution paths. It then maps those paths to coverage units and method sets, resolves
 * method ids to locations, and hands the grouped result to the CSV writer. The CSV step looks up
 * method names and per-file line converters in bulk before writing any row, so each row is built
 * from map lookups.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.TestQueryIndex;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.issues.QueryServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.supercsv.io.CsvListWriter;

/**
 * A single GET endpoint under a project whose response body is a CSV file rather than JSON.
 */
@Path("api/projects/{project}/test-query/executed-methods.csv")
public class MethodsExecutedByTestCaseService extends QueryServiceBase {

	/**
	 * Runs the test query, collects the covered methods per matched test execution, and streams
	 * them as CSV rows; query failures are reported as a 400 per the declared response.
	 */
	@GET
	@Operation(summary = "Get methods executed by the queried tests", description = "Returns all methods executed by the given test execution(s) matched by the given query, as a *.csv file.", tags = "Test Coverage", responses = @ApiResponse(responseCode = "400", description = "Could not process query."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response getMethodsExecutedByTest(
			@QueryParam("query") @Parameter(required = true, allowEmptyValue = true) String query,
			@QueryParam("partition") @Parameter(description = "The partitions to consider for the test executions") Set<String> partitions,
			@QueryParam("all-partitions") @Parameter(description = "Whether all partitions should be included") @DefaultValue("true") boolean allPartitions,

			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in "
					+ "milliseconds since 1970) for which the data should be provided. This can optionally be"
					+ " prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {

		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		// Every index opened below uses this option, so tests, coverage, method ids, method infos
		// and file contents all come from the same resolved commit.
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(resolvedCommit);
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, historyAccessOption);

		// The query is evaluated against the keys of the test links index, and the timestamp is
		// clamped with Math.min, so a commit timestamp later than the server clock is replaced by
		// the current time.
		List<String> queriedTests = performQueryWithErrorHandling(query,
				new QueryableEntityUtils.KeyContext(testLinksIndex::getAllKeys, Function.identity()),
				testHistoryIndex,
				Math.min(resolvedCommit.getTimestamp(), System.currentTimeMillis()),
				TestQueryIndex.class
		);

		// Query results that are not test-execution paths are dropped here, and collecting into a
		// set removes duplicate paths.
		Set<UniformPath> queriedTestsExecutionPaths = queriedTests.stream().map(UniformPathCompatibilityUtil::convert)
				.filter(UniformPath::isTestExecutionPath).collect(Collectors.toSet());

		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		// Partitions default to the query parameter, but because all-partitions defaults to true,
		// the given partition list is only used when the caller passes all-partitions=false.
		Set<String> consideredPartitions = partitions;
		if (allPartitions) {
			consideredPartitions = new HashSet<>(coverageIndex.getPartitions());
		}
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// Keyed by coverage-unit path, each entry holding the distinct method locations that unit
		// executed.
		SetMap<UniformPath, MethodLocation> testedMethodsPerTest = getTestedMethods(queriedTestsExecutionPaths,
				consideredPartitions, coverageIndex, methodIdIndex);
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		// The CSV body is produced inside this callback, so the method-info and content lookups
		// run while the response is being written.
		return CsvServiceUtils.createCsvResponse("methods-executed-by-test.csv", csvWriter -> createCsvData(csvWriter,
				testedMethodsPerTest, methodInfoIndex, contentIndex));
	}

	/**
	 * Returns the methods that are covered by the given test execution
	 */
	private SetMap<UniformPath, MethodLocation> getTestedMethods(Set<UniformPath> testExecutionPaths,
			Set<String> partitions, CoverageUnitToMethodsMapIndex coverageIndex,
			MethodIdIndex methodIdIndex) throws StorageException {

		// Looks up the coverage units recorded for the given execution paths, restricted to the
		// chosen partitions.
		List<PartitionAndPath> partitionAndCoverageUnits = coverageIndex.resolveTestsWithCoverage(
				testExecutionPaths.stream()
						.map(UniformPath::toString)
						.collect(Collectors.toSet()),
				partitions);

		// Method sets are walked element by element in step with the unit list below, each set
		// belonging to the coverage unit at the same position.
		List<MethodSet> methodSets = coverageIndex.getMethodSetsCoveredBy(partitionAndCoverageUnits);
		// Resolves all method ids of all sets in one index call instead of one lookup per unit.
		MethodIdMap methodIdMap = getMethodIdMap(methodSets, methodIdIndex);
		SetMap<UniformPath, MethodLocation> result = new SetMap<>();

		CollectionUtils.forEach(partitionAndCoverageUnits, methodSets, (partitionAndCoverageUnit, methodSet) -> {
			Set<MethodId> methodIds = methodSet.toSet();
			// Ids the map cannot place return null and are filtered out, and adding to the SetMap
			// merges a method that appears twice under the same unit.
			methodIds.stream().map(methodIdMap::getMethodLocation).filter(Objects::nonNull)
					.forEach(methodLocation -> result.add(partitionAndCoverageUnit.toUniformPath(), methodLocation));
		});

		return result;
	}

	private static MethodIdMap getMethodIdMap(List<MethodSet> methodSets, MethodIdIndex methodIdIndex)
			throws StorageException {
		// Flattens every set into one list of id paths; the list keeps ids that appear in several
		// sets more than once.
		List<String> methodIdUniformPaths = methodSets.stream().map(MethodSet::toSet).flatMap(Collection::stream)
				.map(MethodId::getUniformPath).toList();
		return methodIdIndex.getAllMappingsFor(methodIdUniformPaths);
	}

	private static void createCsvData(CsvListWriter csvWriter,
			SetMap<UniformPath, MethodLocation> testedMethodsPerTest, MethodInfoIndex methodInfoIndex,
			BasicTokenElementIndex contentIndex) throws IOException, StorageException {

		// Names are fetched once for all distinct locations instead of once per row.
		Map<MethodLocation, String> methodSimpleNames = getMethodSimpleNames(testedMethodsPerTest, methodInfoIndex);
		// One converter per distinct file path, so a file executed by many tests has its text
		// split into lines only once.
		Map<String, LineOffsetConverter> lineOffsetConverterMap = prebuildExecutedMethodToLineOffsetConverterMap(
				contentIndex,
				testedMethodsPerTest.getValues().stream().map(MethodLocation::getUniformPath).collect(Collectors.toSet())
		);

		// The column order here must match the argument order of the write call below.
		csvWriter.writeHeader("test", "uniform-path", "method-name", "start-line", "end-line");
		Set<Entry<UniformPath, Set<MethodLocation>>> entries = testedMethodsPerTest.entrySet();
		for (Entry<UniformPath, Set<MethodLocation>> entry : entries) {
			UniformPath testExecutionPath = entry.getKey();
			Set<MethodLocation> testedMethods = entry.getValue();
			for (MethodLocation methodLocation : testedMethods) {
				// Converts the coverage-unit path into a readable test name; this repeats for
				// every method of the same test.
				String readableTestName = TestUniformPathUtils.convertCoverageUnitPathToTestName(
						testExecutionPath.toString());

				String executedMethodUniformPath = methodLocation.getUniformPath();
				// Null when the method info index returned no entry for this exact location.
				String methodName = methodSimpleNames.get(methodLocation);
				Pair<Integer, Integer> startAndEndLine = getStartAndEndLine(methodLocation.getRegion(),
						lineOffsetConverterMap, executedMethodUniformPath);
				csvWriter.write(
						readableTestName,
						executedMethodUniformPath,
						methodName,
						startAndEndLine.getFirst(),
						startAndEndLine.getSecond());
			}
		}
	}

	private static Map<MethodLocation, String> getMethodSimpleNames(
			SetMap<UniformPath, MethodLocation> testedMethodsPerTest, MethodInfoIndex methodInfoIndex)
			throws StorageException {

		// Copying into a HashSet removes locations shared by several tests before the batch
		// lookup.
		Set<MethodLocation> methodLocations = new HashSet<>(testedMethodsPerTest.getValues());
		PairList<String, OffsetBasedRegion> methodInfosToQuery = new PairList<>();
		methodLocations.forEach(methodLocation -> methodInfosToQuery.add(methodLocation.getUniformPath(),
				methodLocation.getRegion()));
		// Matches on exact path and region, so the returned map is keyed by the same locations
		// used for the lookups above.
		Map<MethodLocation, MethodInfo> methodInfoMapForExactPaths = methodInfoIndex.getMethodInfoMapForExactPaths(
				methodInfosToQuery);
		return methodInfoMapForExactPaths.entrySet().stream()
				.collect(Collectors.toMap(Entry::getKey, e -> e.getValue().getMethodName()));
	}

	private static Map<String, LineOffsetConverter> prebuildExecutedMethodToLineOffsetConverterMap(
			BasicTokenElementIndex contentIndex, Set<String> executedMethodUniformPaths) throws StorageException {

		Map<String, LineOffsetConverter> lineOffsetConverterMap = new HashMap<>();
		for (String executedMethodUniformPath : executedMethodUniformPaths) {
			BasicTokenElementInfo elementInfo = contentIndex.getValue(executedMethodUniformPath);
			// A single file missing from the content index aborts the whole export with a
			// not-found error instead of skipping that file's rows.
			if (elementInfo == null) {
				throw new NotFoundException("No element found for " + executedMethodUniformPath + "!");
			}
			// Built from the file's full text so method offsets can be turned into line numbers.
			LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(elementInfo.getText());
			lineOffsetConverterMap.put(executedMethodUniformPath, lineOffsetConverter);
		}
		return lineOffsetConverterMap;
	}

	private static Pair<Integer, Integer> getStartAndEndLine(OffsetBasedRegion methodRegion,
			Map<String, LineOffsetConverter> lineOffsetConverterMap, String executedMethodUniformPath) {
		// The converter is always present because the map was built from the paths of the same
		// locations being written; for example, a region whose offsets fall on the third through
		// seventh lines yields start 3 and end 7 if lines count from one.
		LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(methodRegion,
				lineOffsetConverterMap.get(executedMethodUniformPath));
		return new Pair<>(lineBasedRegion.getStart(), lineBasedRegion.getEnd());
	}
}

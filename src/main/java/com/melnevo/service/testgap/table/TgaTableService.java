/*
 * Serves the Test Gap metric table over REST. The GET and POST endpoints differ only in how
 * coverage source parameters arrive, and both delegate to processRequest. There the permission
 * check runs first, then a TgaPathRequest fixes the index snapshot, the path prefix and the
 * assessed test gap data. Each sub-path under the prefix gets one row with four figures: test gap
 * states, test gap count, execution states and churn. These are computed from the assessed methods
 * at or below that path.
 */
package com.melnevo.service.testgap.table;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Cross-annotation service for the test gap metric table. Collects the sub-paths of the requested path prefix and
 * computes the test gap metrics for each of them. A result corresponds to one sub-path.
 */
@Path("api/projects/{project}/test-gaps/metrics")
public class TgaTableService extends CrossAnnotationServiceBase {

    /**
     * Only the GET variant carries the cache annotation; its ETag is built from the analysis state
     * and the request.
     */
    @GET
    @Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
    @Operation(summary = "Get metric table entries", description = "Retrieves various test gap metrics (e.g., test gap state, number of test gaps, execution state and churn) and returns them in tabular form.", tags = {"Test Gap Analysis"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<TgaTableEntry> getTgaTable(
            @BeanParam CoverageSourceQueryParameters coverageSourceParameters,
            @BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
            @BeanParam TgaRequestQueryOptions tgaRequestParameters
    ) throws StorageException {
        return processRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters);
    }

    /**
     * Reads the coverage source parameters as form parameters instead of query parameters and
     * otherwise behaves like the GET endpoint.
     */
    @POST
    @Operation(summary = "Get metric table entries", description = "Retrieves various test gap metrics (e.g., test gap state, number of test gaps, execution state and churn) and returns them in tabular form.", tags = {"Test Gap Analysis"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<TgaTableEntry> postTgaTable(
            @BeanParam CoverageSourceFormParameters coverageSourceParameters,
            @BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
            @BeanParam TgaRequestQueryOptions tgaRequestParameters
    ) throws StorageException {
        return processRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters);
    }

    private List<TgaTableEntry> processRequest(
            CoverageSourceParameterBase coverageSourceParameters,
            TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
            TgaRequestQueryOptions tgaRequestParameters
    ) throws StorageException {
        // Comes before any storage access, so the check precedes reading paths or test data.
        checkCrossAnnotationPermissions(coverageSourceParameters);
        TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters, serviceInfo);

        // Both the sub-path collection and the test code classification read through this one
        // option, so they see the same branch and timestamp.
        HistoryAccessOption indexAccess =
                HistoryAccessOption.readTimestamp(request.getIndexAccessCommit().getBranchName(), request.getIndexAccessCommit().getTimestamp());
        List<SinglePathDescriptor> pathDescriptors =
                MetricTableServiceUtils.collectAllSubPaths(UniformPathCompatibilityUtil.convert(request.getPathPrefix()), indexAccess, getProjectStorageSystem());

        // Fetched once for the whole prefix; each row then filters this shared result instead of
        // querying again.
        AssessedTgaData data = request.fetchAndAssessData();

        // One flag per descriptor, matched to pathDescriptors by position through index i in the
        // loop below.
        List<Boolean> testCodeClassification = MetricTableServiceUtils.areTestCode(
                pathDescriptors,
                getProjectStorageSystem().openProjectIndex(ExtendedResourceTypeIndex.class, indexAccess)
        );

        List<TgaTableEntry> tgaTableEntries = new ArrayList<>();
        for (int i = 0; i < pathDescriptors.size(); i++) {
            SinglePathDescriptor path = pathDescriptors.get(i);
            List<AssessedTgaData.AssessedMethodData> assessedMethods = getMethodsUnderSubpath(path, data, request);
            List<TgaValueEntry> values = new ArrayList<>();
            int testGapCount = TgaAggregationUtils.countTestGaps(assessedMethods);
            // The add order fixes the figure order of every row: states, count, execution, churn.
            values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_STATES, createTestGapAssessement(assessedMethods)));
            values.add(new TgaValueEntry(ETgaFigure.NUMBER_OF_TEST_GAPS, new TgaNumericValue(testGapCount)));
            values.add(new TgaValueEntry(ETgaFigure.EXECUTION_STATES, createExecutionOnlyTestGapAssessement(assessedMethods)));
            values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_CHURN, createChurnGapAssessement(assessedMethods)));
            tgaTableEntries.add(new TgaTableEntry(path, values, testCodeClassification.get(i)));
        }

        return tgaTableEntries;
    }

    private static List<AssessedTgaData.AssessedMethodData> getMethodsUnderSubpath(
            SinglePathDescriptor path,
            AssessedTgaData assessedMethodData,
            TgaPathRequest request
    ) {
        if (path.getUniformPath().equals(request.getPathPrefix())) {
            // the requested path itself contains all methods, so no filtering is needed
            return assessedMethodData.getMethods();
        }
        // Example: for path "src/a" a method in "src/a/B.java" is kept, one in "src/ab/C.java" is
        // not.
        return CollectionUtils.filter(assessedMethodData.getMethods(),
                method -> isInSubPath(method.getLocation().getUniformPath(), path.getUniformPath()));
    }

    private static TgaAssessment createChurnGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
        CounterSet<ETestGapState> stateCounter = new CounterSet<>();
        // Each method contributes its churn state once.
        stateCounter.incAll(CollectionUtils.map(assessedMethods, method -> method.getAssessment().churnState), 1);

        int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
        int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
        int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);
        // Untested additions become red, untested changes orange, unchanged methods gray, and
        // green is always empty. Example: states [UNTESTED_ADDITION, UNTESTED_CHANGE,
        // UNTESTED_CHANGE, UNCHANGED] give RED=1, ORANGE=2, GRAY=1.
        return new TgaAssessment(untestedAdditions, untestedChanges, null, unchanged);
    }

    private static TgaAssessment createExecutionOnlyTestGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
        CounterSet<ETestGapState> stateCounter = new CounterSet<>();
        stateCounter.incAll(CollectionUtils.map(assessedMethods, method -> method.getAssessment().executionState), 1);

        // Executed methods count as green, not executed ones as gray; red and orange are passed as
        // null, so they never appear.
        return new TgaAssessment(null, null, stateCounter.getValue(ETestGapState.EXECUTED), stateCounter.getValue(ETestGapState.NOT_EXECUTED));
    }

    public static TgaAssessment createTestGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
        CounterSet<ETestGapState> stateCounter = new CounterSet<>();
        stateCounter.incAll(CollectionUtils.map(assessedMethods, method -> method.getAssessment().testGapState), 1);

        int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
        int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
        int testedChanges = stateCounter.getValue(ETestGapState.TESTED_CHURN);
        int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);

        // TESTED_CHURN is the green count here. Example: states [TESTED_CHURN, TESTED_CHURN,
        // UNTESTED_ADDITION] give GREEN=2, RED=1, and zero counts are dropped by TgaAssessment.
        return new TgaAssessment(untestedAdditions, untestedChanges, testedChanges, unchanged);
    }

    static boolean isInSubPath(String uniformPath, String filterPath) {
        // An empty filter matches every path. Appending the separator before the prefix test stops
        // "src/a" from matching the sibling "src/ab".
        return filterPath.isEmpty() || uniformPath.equals(filterPath) ||
                uniformPath.startsWith(filterPath + UniformPathUtils.SEPARATOR);
    }
}

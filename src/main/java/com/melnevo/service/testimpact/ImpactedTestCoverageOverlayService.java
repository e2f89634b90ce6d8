/*
 * Builds the data for a UI overlay that shows, for each changed method whose test gap state is
 * UNTESTED_CHANGE, the tests expected to cover it. The single GET endpoint runs a test gap request
 * and keeps only the untested-change methods. It turns their locations into method ids through
 * MethodIdIndex, then looks up covering tests in CoverageUnitToMethodsMapIndex. Both indexes are
 * opened at the commit the request reads from. The result holds two index-aligned lists in
 * TestCoverageOverlayData.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This service generates the data for overlaying the test coverage for changed methods that have not been tested yet
 * (ETestGapState.UNTESTED_CHANGE) in the Melnevo UI.
 */
@Path("api/projects/{project}/overlay-tests")
public class ImpactedTestCoverageOverlayService extends CrossAnnotationServiceBase {

    @GET
    @Operation(summary = "Get test coverage overlay", description = "Retrieves the methods that are expected to be covered by the impacted tests "
            + "if they are rerun.", tags = "Test Intelligence")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public TestCoverageOverlayData getTestCoverageOverlay(
            @BeanParam CoverageSourceQueryParameters coverageSourceParameters,
            @BeanParam IssueTgaParameters issueTgaParameters,
            @BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
            @BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
        // If all partitions are not in use and none are named, there is no coverage source. Two
        // empty lists are returned before any permission check, test gap request or index access.
        if (!coverageSourceParameters.useAllPartitions() && coverageSourceParameters.getPartitions().isEmpty()) {
            return new TestCoverageOverlayData(Collections.emptyList(), Collections.emptyList());
        }

        // We check the cross-annotation permissions explicitly.
        checkCrossAnnotationPermissions(coverageSourceParameters);

        ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalBasedParameters,
                tgaRequestParameters, issueTgaParameters);
        AssessedTgaData assessedTestGapData = request.fetchAndAssessData();

        // Both indexes are read at the request's index access commit, so the method ids and the
        // coverage data describe the same state.
        HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(
                request.getIndexAccessCommit());

        // The filtered list keeps the assessed order, and every later list is built position by
        // position from it.
        List<MethodLocation> untestedChangedMethodLocations = CollectionUtils.filterAndMap(
                assessedTestGapData.getMethods(), m -> m.getTestGapState() == ETestGapState.UNTESTED_CHANGE,
                AssessedTgaData.AssessedMethodData::getLocation);

        MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
        // This returns one entry per location in the same order. Entries can be null when no id is
        // found for a location, which is why the next lookup filters nulls out.
        List<MethodId> untestedChangedMethodIds = ImpactedTestUtils.computeMethodIds(methodIdIndex,
                untestedChangedMethodLocations);

        CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(
                CoverageUnitToMethodsMapIndex.class, historyAccessOption);
        // If the partition list is empty here, all partitions are in use, and ImpactedTestUtils
        // then queries without a partition restriction.
        Map<MethodId, PartitionedTestSet> testsToMethodsMapping = ImpactedTestUtils.computeMethodToTestsMapping(
                testsToMethodsMapIndex, coverageSourceParameters.getPartitions(),
                CollectionUtils.filter(untestedChangedMethodIds, Objects::nonNull));

        // Each id, null ones included, is mapped through the map's get, so this list stays
        // index-aligned with untestedChangedMethodLocations. For example, locations A, B and C
        // with ids found for all three but tests only for A give [testsA, null, null].
        List<PartitionedTestSet> testsCoveringChangedMethods = CollectionUtils.map(untestedChangedMethodIds,
                testsToMethodsMapping::get);

        return new TestCoverageOverlayData(untestedChangedMethodLocations, testsCoveringChangedMethods);
    }

    /**
     * Serialized under the JSON properties methodLocations and testsCoveringMethods. Entry i of
     * testsCoveringMethods belongs to entry i of methodLocations, and the type is marked for
     * export to TypeScript.
     */
    @ExportToTypeScript
    public static class TestCoverageOverlayData {

        private static final String METHOD_LOCATIONS_PROPERTY = "methodLocations";
        private static final String TESTS_COVERING_METHODS_PROPERTY = "testsCoveringMethods";

        @JsonProperty(METHOD_LOCATIONS_PROPERTY)
        private final List<MethodLocation> methodLocations;

        @JsonProperty(TESTS_COVERING_METHODS_PROPERTY)
        private final List<PartitionedTestSet> testsCoveringMethods;

        /**
         * Only the enclosing service creates instances here. The lists are stored as the
         * references that were passed in.
         */
        private TestCoverageOverlayData(
                @JsonProperty(METHOD_LOCATIONS_PROPERTY) List<MethodLocation> methodLocations,
                @JsonProperty(TESTS_COVERING_METHODS_PROPERTY) List<PartitionedTestSet> testsCoveringMethods) {
            this.methodLocations = methodLocations;
            this.testsCoveringMethods = testsCoveringMethods;
        }
    }

}

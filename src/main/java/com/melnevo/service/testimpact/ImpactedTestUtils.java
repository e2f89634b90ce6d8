/*
 * Helpers for the test impact services that turn method locations into method ids, and method ids
 * into the tests that cover them. Both work by querying indexes the caller has already opened. The
 * coverage overlay service feeds the output of computeMethodIds, with nulls removed, into
 * computeMethodToTestsMapping.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PartitionedTestSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ImpactedTestUtils {

    /**
     * Returns the tests that cover the given methodIds, restricted to the given partitions if any are supplied.
     */
    public static Map<MethodId, PartitionedTestSet> computeMethodToTestsMapping(
            CoverageUnitToMethodsMapIndex testsToMethodsMapIndex, Collection<String> partitions,
            Collection<MethodId> methodIds) throws StorageException {
        // A null or empty partition collection selects the unrestricted lookup. Otherwise only
        // tests from the named partitions count.
        if (partitions != null && !partitions.isEmpty()) {
            return testsToMethodsMapIndex.getTestsCoveringMethods(methodIds, partitions);
        }
        return testsToMethodsMapIndex.getTestsCoveringMethods(methodIds);
    }

    /**
     * For all method locations, tries to find an associated methodId and returns them.
     */
    public static List<MethodId> computeMethodIds(MethodIdIndex methodIdIndex,
                                                  Collection<MethodLocation> methodLocations)
            throws StorageException {
        // Mappings are loaded once for the distinct uniform paths of all locations, so three
        // locations in two files query two paths. Each location is then resolved against that
        // combined map, giving one result per location in input order.
        MethodIdMap allMappings = methodIdIndex.getAllMappingsFor(
                methodLocations.stream().map(MethodLocation::getUniformPath).distinct().collect(Collectors.toList()));
        return CollectionUtils.map(methodLocations, allMappings::getMethodId);
    }
}

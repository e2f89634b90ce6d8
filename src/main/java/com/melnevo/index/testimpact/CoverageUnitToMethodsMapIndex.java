package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Testwise coverage: the methods covered by each coverage unit (test execution or execution unit), by partition and
 * uniform path of the unit.
 */
@Index(name = CoverageUnitToMethodsMapIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = MethodSet.class)
public class CoverageUnitToMethodsMapIndex extends PartitionedIndexBase<MethodSet> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "coverage-unit-to-methods";

	/** Constructor. */
	public CoverageUnitToMethodsMapIndex(IStore store) {
		super(store);
	}

	/** Returns the methods the unit covers in any of the partitions. */
	public Set<MethodId> getMethodsCoveredBy(UniformPath coverageUnit, Collection<String> partitions)
			throws StorageException {
		Set<MethodId> methods = new HashSet<>();
		for (String partition : partitions) {
			MethodSet methodSet = getValue(partition, coverageUnit.toString());
			if (methodSet != null) {
				methods.addAll(methodSet.toSet());
			}
		}
		return methods;
	}

	/** Returns the methods each unit covers, index for index (empty for units without coverage). */
	public List<Set<MethodId>> getMethodsCoveredBy(List<PartitionAndPath> coverageUnits) throws StorageException {
		List<Set<MethodId>> result = new ArrayList<>();
		for (MethodSet methodSet : getMethodSetsCoveredBy(coverageUnits)) {
			result.add(methodSet.toSet());
		}
		return result;
	}

	/** Returns the method sets of the units, index for index (empty for units without coverage). */
	public List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndPath> coverageUnits) throws StorageException {
		List<MethodSet> result = new ArrayList<>();
		for (MethodSet methodSet : getValues(coverageUnits)) {
			result.add(methodSet == null ? new MethodSet(Set.of()) : methodSet);
		}
		return result;
	}

	/** Returns all methods covered by any unit. */
	public Set<MethodId> getAllMethodIds() throws StorageException {
		Set<MethodId> methods = new HashSet<>();
		for (Map.Entry<PartitionAndPath, MethodSet> entry : getAllEntries().entrySet()) {
			methods.addAll(entry.getValue().toSet());
		}
		return methods;
	}

	/** Returns all units with coverage in the given partitions. */
	public List<PartitionAndPath> getAllTests(Collection<String> partitions) throws StorageException {
		List<PartitionAndPath> tests = new ArrayList<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			PartitionAndPath test = parseKey(key);
			if (partitions.contains(test.getPartition())) {
				tests.add(test);
			}
		}
		return tests;
	}

	/** Returns those of the given units, in any of the partitions, that have coverage. */
	public List<PartitionAndPath> resolveTestsWithCoverage(Collection<String> coverageUnits,
			Collection<String> partitions) throws StorageException {
		List<PartitionAndPath> candidates = new ArrayList<>();
		for (String partition : partitions) {
			for (String coverageUnit : coverageUnits) {
				candidates.add(new PartitionAndPath(partition, coverageUnit));
			}
		}
		List<MethodSet> values = getValues(candidates);
		List<PartitionAndPath> result = new ArrayList<>();
		for (int i = 0; i < candidates.size(); i++) {
			if (values.get(i) != null) {
				result.add(candidates.get(i));
			}
		}
		return result;
	}

	/** Returns the units of all partitions that cover the method. */
	public PartitionedTestSet getTestsCoveringMethod(MethodId methodId) throws StorageException {
		PartitionedTestSet tests = getTestsCoveringMethods(List.of(methodId)).get(methodId);
		if (tests == null) {
			return new PartitionedTestSet();
		}
		return tests;
	}

	/** Returns the units of all partitions covering each method; methods nobody covers have no entry. */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methodIds)
			throws StorageException {
		return getTestsCoveringMethods(methodIds, getPartitions());
	}

	/** Returns the units of the partitions covering each method; methods nobody covers have no entry. */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methodIds,
			Collection<String> partitions) throws StorageException {
		Set<MethodId> wanted = new HashSet<>(methodIds);
		Map<MethodId, PartitionedTestSet> result = new HashMap<>();
		for (Map.Entry<PartitionAndPath, MethodSet> entry : getAllEntries().entrySet()) {
			PartitionAndPath test = entry.getKey();
			if (!partitions.contains(test.getPartition())) {
				continue;
			}
			for (MethodId method : entry.getValue().toSet()) {
				if (wanted.contains(method)) {
					result.computeIfAbsent(method, key -> new PartitionedTestSet()).add(test.getPartition(),
							test.getUniformPath());
				}
			}
		}
		return result;
	}

	/** Returns all entries by unit. */
	private Map<PartitionAndPath, MethodSet> getAllEntries() throws StorageException {
		List<PartitionAndPath> keys = new ArrayList<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			keys.add(parseKey(key));
		}
		List<MethodSet> values = getValues(keys);
		Map<PartitionAndPath, MethodSet> entries = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			if (values.get(i) != null) {
				entries.put(keys.get(i), values.get(i));
			}
		}
		return entries;
	}
}

package com.melnevo.index.external.input;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.SapTestwiseCoverageCommunicator;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ImpactReason;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestHistoryEntry;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Loads the test-wise coverage that the SAP system of the project recorded for its finished manual tests and
 * integrates it, at the head of the project's default branch, into the tests of the partition
 * {@value #PARTITION}: the execution of each test (with its history), its links, the ABAP methods it executed (the
 * recorded methods, or the methods holding the recorded lines) and whether its result makes it impacted. The
 * recording and the log of its integration are kept with the test; a test whose coverage cannot be loaded keeps the
 * reason as its log and is loaded at the next pickup.
 */
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

	/** The partition of the manual SAP tests. */
	public static final String PARTITION = "Manual SAP Tests";

	@Override
	public void execute() throws Exception {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		TemporarySapTestInfoIndex testInfoIndex = indexLayer.openGlobalIndex(TemporarySapTestInfoIndex.class);
		PairList<String, ManualSapTestInfo> tests = testInfoIndex.getAllEntries();
		for (int i = 0; i < tests.size(); i++) {
			ManualSapTestInfo testInfo = tests.getSecond(i);
			if (!projectId.equals(testInfo.getProjectId()) || !testInfo.isFinished() || testInfo.getReport() != null) {
				continue;
			}
			try {
				JsonNode recording = new SapTestwiseCoverageCommunicator(projectId, testInfo.getExecutingUser(),
						indexLayer).loadRecordedCoverage(testInfo);
				String log = integrate(projectId, recording, testInfo.getMessage());
				testInfo.setReport(recording.toString());
				testInfo.setLogMessages(recording.path("log").asText() + "\n" + log);
			} catch (SapSystemCommunicationException e) {
				// the test stays to be loaded at the next pickup; the other tests are loaded
				testInfo.setLogMessages("Loading the recorded coverage failed: " + e.getMessage());
			}
			testInfoIndex.setValue(tests.getFirst(i), testInfo);
		}
	}

	/**
	 * Integrates the recorded test at the newest commit of the default branch, the code it was run on, and returns
	 * what was done. The code commits read later are its children, so they are the head and keep the test's data.
	 */
	private String integrate(InternalProjectId projectId, JsonNode recording, String message)
			throws StorageException {
		CommitDescriptorIndex commitIndex = indexLayer.openCommitDescriptorIndex(projectId);
		String branch = commitIndex.getDefaultBranchName();
		if (branch == null) {
			branch = AbapRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME;
		}
		Optional<ParentedCommitDescriptor> newestCommit = commitIndex.getLatestCommitForBranch(branch);
		CommitDescriptor commit = newestCommit.isPresent() ? new CommitDescriptor(newestCommit.get())
				: new CommitDescriptor(branch, System.currentTimeMillis());
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(branch, commit.getTimestamp());

		String path = UniformPath.of(UniformPath.EType.TEST_EXECUTION.getPrefix(),
				UniformPath.escapeSegment(recording.path("testName").asText())).toString();
		// a test stopped without a result did not fail
		ETestExecutionResult result = ETestExecutionResult
				.valueOf(recording.path("result").asText(ETestExecutionResult.PASSED.name()));
		double duration = recording.path("durationMillis").asDouble();

		TestExecutionIndex executionIndex = indexLayer.openProjectIndex(projectId, TestExecutionIndex.class, option);
		TestExecutionWithPartition previous = executionIndex.getValue(PARTITION, path);
		executionIndex.setValues(PARTITION, PairList.from(path, new TestExecutionWithPartition(PARTITION,
				new TestExecution(path, path, result, duration, null, null, message), commit,
				previous == null ? Set.of() : Set.of(previous.getCommit()), false)));
		indexLayer.openProjectIndex(projectId, TestHistoryIndex.class, option)
				.storeEntry(new TestHistoryEntry(path, PARTITION, result, duration, commit.getTimestamp()));

		TestLinksIndex linksIndex = indexLayer.openProjectIndex(projectId, TestLinksIndex.class, option);
		TestLinks links = linksIndex.getValue(path);
		Set<String> partitions = new HashSet<>(Set.of(PARTITION));
		if (links != null) {
			partitions.addAll(links.getPartitions());
		}
		linksIndex.setValue(path, new TestLinks(links == null ? null : links.getTestImplementation(), partitions));

		Set<MethodId> methods = resolveCoveredMethods(projectId, option, recording.path("covered"));
		indexLayer.openProjectIndex(projectId, CoverageUnitToMethodsMapIndex.class, option).setValues(PARTITION,
				PairList.from(path, new MethodSet(methods)));
		ImpactedTestsIndex impactedTestsIndex = indexLayer.openProjectIndex(projectId, ImpactedTestsIndex.class,
				option);
		boolean failed = result == ETestExecutionResult.FAILURE || result == ETestExecutionResult.ERROR;
		boolean skipped = result == ETestExecutionResult.SKIPPED || result == ETestExecutionResult.IGNORED;
		if (failed || skipped) {
			impactedTestsIndex.setValues(PARTITION,
					PairList.from(path, new ImpactReason(failed, skipped, Map.of(), Long.MIN_VALUE)));
		} else {
			impactedTestsIndex.removeValues(List.of(new PartitionAndPath(PARTITION, path)));
		}
		return "Integrated " + path + " (" + result + ", " + methods.size() + " executed methods) into partition "
				+ PARTITION + " at " + commit + ".";
	}

	/**
	 * Returns the ids of the methods that the recorded executions name: each is the uniform path of an ABAP object
	 * and, after a colon, the name of a method of it or a line within a method.
	 */
	private Set<MethodId> resolveCoveredMethods(InternalProjectId projectId, HistoryAccessOption option,
			JsonNode covered) throws StorageException {
		Map<String, Set<String>> executionsByPath = new TreeMap<>();
		for (JsonNode execution : covered) {
			String text = execution.asText();
			int separator = text.lastIndexOf(':');
			if (separator > 0) {
				executionsByPath.computeIfAbsent(text.substring(0, separator), key -> new HashSet<>())
						.add(text.substring(separator + 1).trim());
			}
		}
		MethodIdMap methodIds = indexLayer.openProjectIndex(projectId, MethodIdIndex.class, option)
				.getAllMappingsFor(executionsByPath.keySet());
		MethodInfoIndex methodInfoIndex = indexLayer.openProjectIndex(projectId, MethodInfoIndex.class, option);
		TokenElementIndex contentIndex = indexLayer.openProjectIndex(projectId, TokenElementIndex.class, "content",
				option);
		Set<MethodId> result = new HashSet<>();
		for (Map.Entry<String, Set<String>> entry : executionsByPath.entrySet()) {
			List<MethodInfo> methods = methodInfoIndex.getValue(entry.getKey());
			TokenElementInfo element = contentIndex.getValue(entry.getKey());
			if (methods == null || element == null) {
				continue;
			}
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			for (MethodInfo method : methods) {
				if (isExecuted(method, converter, entry.getValue())) {
					MethodId methodId = methodIds.getMethodId(new MethodLocation(entry.getKey(), method.getRegion()));
					if (methodId != null) {
						result.add(methodId);
					}
				}
			}
		}
		return result;
	}

	/** Returns whether an execution names the method or a line within it. */
	private static boolean isExecuted(MethodInfo method, LineOffsetConverter converter, Set<String> executions) {
		int startLine = converter.getLine(method.getRegion().getStart());
		int endLine = converter.getLine(method.getRegion().getEnd());
		for (String execution : executions) {
			if (execution.equalsIgnoreCase(method.getMethodName()) || execution.matches("\\d+")
					&& Integer.parseInt(execution) >= startLine && Integer.parseInt(execution) <= endLine) {
				return true;
			}
		}
		return false;
	}
}

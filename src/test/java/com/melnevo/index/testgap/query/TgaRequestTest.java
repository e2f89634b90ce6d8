/*
 * Builds a project in in-memory index storage holding one file's method lists at timestamps 100
 * and 600 and its test runs at 550 and 700. ITgaRequest then assesses those methods for several
 * baseline and end intervals, for an issue, and in the execution-only view. A method's state
 * follows from its last change compared with the baseline and with its latest test up to the end.
 * setUp rebuilds the storage before each test. Interval and option fields are filled by reflection
 * through set.
 */
package com.melnevo.index.testgap.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.handler.MelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Tests the test gap analysis of a path: changes since the baseline against the latest test executions. */
class TgaRequestTest {

	private static final InternalProjectId PROJECT = new InternalProjectId("project-internal");

	private static final String BRANCH = "main";

	private static final String FILE = "src/A.java";

	/**
	 * Four disjoint regions of FILE, one per method; each name gives the state that the interval
	 * test expects for it.
	 */
	private static final OffsetBasedRegion UNCHANGED = new OffsetBasedRegion(0, 9);

	private static final OffsetBasedRegion CHANGED_TESTED_BEFORE = new OffsetBasedRegion(10, 19);

	private static final OffsetBasedRegion ADDED = new OffsetBasedRegion(20, 29);

	private static final OffsetBasedRegion CHANGED_TESTED_AFTER = new OffsetBasedRegion(30, 39);

	/**
	 * Rebuilt in setUp; gives the tests and helpers access to the project's storage.
	 */
	private MelnevoServiceInfo serviceInfo;

	@BeforeEach
	void setUp() throws Exception {
		// The same broker serves the cache provider and the index layer.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The global schema needs only ProjectIndex so the project can be registered. The project
		// schema lists every index the request and helpers open and must be saved before they are
		// used.
		IndexSchema.builder().updateProjectEntries(List.of(ProjectIndex.class)).build()
				.save(indexLayer.openRawGlobalStorageSystem());
		IndexSchema.builder().updateProjectEntries(List.of(CommitDescriptorIndex.class, MethodInfoIndex.class,
				MethodLastTestedIndex.class, ExternalResultsPartitionLastUpdateIndex.class, MethodIssueIndex.class,
				RepositoryCommitIssueMappingIndex.class)).build()
				.save(indexLayer.openRawProjectStorageSystem(PROJECT));
		indexLayer.openProjectIndex().setProject(new ProjectInfo(PROJECT, null, "Project",
				List.of(new PublicProjectId("project")), null, "", 0));
		// Bound to the project's internal and public IDs, with storage caching turned off.
		serviceInfo = new MelnevoServiceInfo(null, indexLayer, PROJECT, new PublicProjectId("project"), null, null,
				null, StorageCacheConfiguration.NO_CACHING, false, false, null);

		// The commit that the changed methods name as their predecessor.
		CommitDescriptor firstCommit = new CommitDescriptor(BRANCH, 100);
		// At 100, three methods exist, each last changed at 100.
		storeMethods(100, method(UNCHANGED, 100), method(CHANGED_TESTED_BEFORE, 100),
				method(CHANGED_TESTED_AFTER, 100));
		// At 600, UNCHANGED keeps its last change at 100, two methods change with a predecessor at
		// 100, and ADDED appears, last changed at 600 with no predecessor.
		storeMethods(600, method(UNCHANGED, 100), changedMethod(CHANGED_TESTED_BEFORE, firstCommit),
				method(ADDED, 600), changedMethod(CHANGED_TESTED_AFTER, firstCommit));
		// The run at 550 tests CHANGED_TESTED_BEFORE before its change at 600. The run at 700
		// tests UNCHANGED and CHANGED_TESTED_AFTER after it.
		storeTests(550, CHANGED_TESTED_BEFORE);
		storeTests(700, UNCHANGED, CHANGED_TESTED_AFTER);
	}

	/** Each state follows from the change against the baseline and the latest test against the change. */
	@Test
	void assessesChangesAgainstLatestTests() throws Exception {
		ITgaRequest request = ITgaRequest.createRequest(new CoverageSourceQueryParameters(),
				interval(500, 800), options(false), new IssueTgaParameters(), serviceInfo);
		AssessedTgaData data = request.fetchAndAssessData();

		// Traced with baseline 500 and end 800: UNCHANGED was last changed at 100, before the
		// baseline, so it is unchanged. CHANGED_TESTED_BEFORE changed at 600 but was last tested
		// at 550, so it is an untested change. ADDED is new at 600 and never tested, so it is an
		// untested addition. CHANGED_TESTED_AFTER changed at 600 and was tested at 700, so it is
		// tested churn.
		assertEquals(Map.of(UNCHANGED, ETestGapState.UNCHANGED, CHANGED_TESTED_BEFORE, ETestGapState.UNTESTED_CHANGE,
				ADDED, ETestGapState.UNTESTED_ADDITION, CHANGED_TESTED_AFTER, ETestGapState.TESTED_CHURN),
				statesByRegion(data.getMethods()));
		// Two gaps among three changed methods give 2 / 3.
		assertEquals(2.0 / 3, TgaAggregationUtils.calculateRatio(false, data));

		// Before the tests at 700 were uploaded, the change at 600 was untested too.
		AssessedTgaData earlier = ITgaRequest.createRequest(new CoverageSourceQueryParameters(), interval(500, 650),
				options(false), new IssueTgaParameters(), serviceInfo).fetchAndAssessData();
		// With the end at 650, the run at 700 lies past the end, so the change at 600 has no later
		// test.
		assertEquals(ETestGapState.UNTESTED_CHANGE, statesByRegion(earlier.getMethods()).get(CHANGED_TESTED_AFTER));
	}

	/** An issue's analysis covers only the methods its commits changed, against a baseline before its first commit. */
	@Test
	void assessesChangesOfIssue() throws Exception {
		MelnevoIssueId issue = MelnevoIssueId.fromInternalId(MelnevoIssueId.computeInternalId("jira", "TS-1"));
		// The issue's commits run from 600 to 750.
		serviceInfo.getProjectStorageSystem().openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.storeFirstAndLastCommitForIssues(Map.of(issue,
						new FirstLastCommit(new CommitDescriptor(BRANCH, 600), new CommitDescriptor(BRANCH, 750))));
		// Marks only ADDED and CHANGED_TESTED_AFTER as changed by the issue at 600.
		serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodIssueIndex.class, HistoryAccessOption.readHeadWriteTimestamp(BRANCH, 600))
				.setValue(issue.getInternalId(), new HashMap<>(Map.of(new MethodLocation(FILE, ADDED), 600L,
						new MethodLocation(FILE, CHANGED_TESTED_AFTER), 600L)));
		TgaRequestQueryOptions options = options(false);
		options.setIssueId(issue.getInternalId());

		AssessedTgaData data = ITgaRequest.createRequest(new CoverageSourceQueryParameters(), interval(0, 0), options,
				new IssueTgaParameters(), serviceInfo).fetchAndAssessData();

		// CHANGED_TESTED_BEFORE also changed at 600, but the issue's method entry does not name
		// it, so it is left out, as is UNCHANGED.
		assertEquals(Map.of(ADDED, ETestGapState.UNTESTED_ADDITION, CHANGED_TESTED_AFTER, ETestGapState.TESTED_CHURN),
				statesByRegion(data.getMethods()));
	}

	/** The execution-only view counts executions since the baseline, whatever changed. */
	@Test
	void executionOnlyCountsExecutionsSinceBaseline() throws Exception {
		ITgaRequest request = ITgaRequest.createRequest(new CoverageSourceQueryParameters(),
				interval(500, 800), options(true), new IssueTgaParameters(), serviceInfo);
		AssessedTgaData data = request.fetchAndAssessData();

		// Every method tested after the baseline at 500 counts as executed, changed or not;
		// CHANGED_TESTED_BEFORE counts through its run at 550, and only ADDED has no run.
		assertEquals(Map.of(UNCHANGED, ETestGapState.EXECUTED, CHANGED_TESTED_BEFORE, ETestGapState.EXECUTED,
				ADDED, ETestGapState.NOT_EXECUTED, CHANGED_TESTED_AFTER, ETestGapState.EXECUTED),
				statesByRegion(data.getFilteredMethods(false, request.isExecutionOnly())));
		// One not-executed method among the four gives 0.25.
		assertEquals(0.25, TgaAggregationUtils.calculateRatio(true, data));
	}

	/** A baseline after the end is a bad request, which the services turn into a 400. */
	@Test
	void rejectsBaselineAfterEnd() {
		// The baseline at 800 lies after the end at 500, so creating the request already throws,
		// before any data is fetched.
		assertThrows(IllegalArgumentException.class, () -> ITgaRequest.createRequest(
				new CoverageSourceQueryParameters(), interval(800, 500), options(false), new IssueTgaParameters(),
				serviceInfo));
	}

	/**
	 * Keys the states by region; toMap throws on a duplicate key, so each region must occur only
	 * once among the methods.
	 */
	private static Map<OffsetBasedRegion, ETestGapState> statesByRegion(List<AssessedMethodData> methods) {
		return methods.stream().collect(
				Collectors.toMap(method -> method.getLocation().getRegion(), AssessedMethodData::getTestGapState));
	}

	/**
	 * A method without predecessors, named "m" plus its start offset, the same name that
	 * changedMethod gives that region.
	 */
	private static MethodInfo method(OffsetBasedRegion region, long lastChanged) {
		return new MethodInfo(region, "m" + region.getStart(), lastChanged);
	}

	/**
	 * The single predecessor pairs the old version's commit with its key from FILE and the region,
	 * unchanged between the two commits. The method itself is last changed at 600, in a commit at
	 * 600.
	 */
	private static MethodInfo changedMethod(OffsetBasedRegion region, CommitDescriptor predecessorCommit) {
		PairList<CommitDescriptor, String> predecessors = new PairList<>();
		predecessors.add(predecessorCommit, MethodInfoIndex.makeKeyFromPathAndRegion(FILE, region));
		return new MethodInfo(region, "m" + region.getStart(), 600, new CommitDescriptor(BRANCH, 600), predecessors);
	}

	/**
	 * Replaces the whole method list of FILE, written at the given timestamp on BRANCH.
	 */
	private void storeMethods(long timestamp, MethodInfo... methods) throws Exception {
		serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodInfoIndex.class, HistoryAccessOption.readHeadWriteTimestamp(BRANCH, timestamp))
				.setValue(FILE, new ArrayList<>(List.of(methods)));
	}

	/**
	 * Appends test records for the regions, written at the given timestamp, and marks the "unit"
	 * partition as updated at that commit.
	 */
	private void storeTests(long timestamp, OffsetBasedRegion... regions) throws Exception {
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(BRANCH, timestamp);
		CommitDescriptor commit = new CommitDescriptor(BRANCH, timestamp);
		MethodLastTestedIndex index = serviceInfo.getProjectStorageSystem().openProjectIndex(MethodLastTestedIndex.class,
				option);
		ArrayList<AssociatedMethodTestInfo> infos = new ArrayList<>();
		// Reading the stored records first keeps the runs of earlier calls, so after the run at
		// 700 the key holds all three records.
		List<AssociatedMethodTestInfo> existing = index.getValue(MethodLastTestedIndex.makeKey("unit", FILE));
		if (existing != null) {
			infos.addAll(existing);
		}
		for (OffsetBasedRegion region : regions) {
			infos.add(new AssociatedMethodTestInfo(commit, FILE, region, "unit"));
		}
		index.setValue(MethodLastTestedIndex.makeKey("unit", FILE), infos);
		serviceInfo.getProjectStorageSystem()
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, option).setValue("unit", commit);
	}

	/**
	 * Baseline and end are unresolved commits on BRANCH at the given timestamps.
	 */
	private static TimeIntervalBasedServiceQueryOptions interval(long baseline, long end) throws Exception {
		TimeIntervalBasedServiceQueryOptions options = new TimeIntervalBasedServiceQueryOptions();
		set(options, "baselineCommit", new UnresolvedCommitDescriptor(BRANCH, baseline));
		set(options, "endCommit", new UnresolvedCommitDescriptor(BRANCH, end));
		return options;
	}

	/**
	 * Limits the analysis to the path "src", which contains FILE, and chooses the execution-only
	 * view or the change-based one.
	 */
	private static TgaRequestQueryOptions options(boolean executionOnly) throws Exception {
		TgaRequestQueryOptions options = new TgaRequestQueryOptions();
		set(options, "uniformPath", "src");
		set(options, "executionOnly", executionOnly);
		return options;
	}

	/**
	 * getDeclaredField finds only fields declared in the target's own class, not inherited ones,
	 * and throws NoSuchFieldException for any other name.
	 */
	private static void set(Object target, String fieldName, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(target, value);
	}
}

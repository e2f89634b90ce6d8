package com.melnevo.index.testgap.treemap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;

/** A test gap tree map with the counts of the states, the test gap ratio and the request it answers. */
@ExportToTypeScript
public class TestGapTreeMapWrapper {

	/** The tree map. */
	@JsonProperty("treemap")
	private final MethodBasedTreeMapNode treemap;

	/** The number of methods per state. */
	@JsonProperty("stateCounts")
	private final Map<ETestGapState, Integer> stateCounts = new EnumMap<>(ETestGapState.class);

	/** The test gap ratio; NaN if no method counts. */
	@JsonProperty("testGapRatio")
	private final double testGapRatio;

	/** The commit at which the data was read. */
	@JsonProperty("indexAccessCommit")
	private final CommitDescriptor indexAccessCommit;

	/** The baseline timestamp. */
	@JsonProperty("baselineTimestamp")
	private final long baselineTimestamp;

	/** The coverage partitions. */
	@JsonProperty("partitions")
	private final List<String> partitions;

	/** The cross-annotation projects. */
	@JsonProperty("crossAnnotationProjects")
	private final List<PublicProjectId> crossAnnotationProjects;

	/** Constructor. */
	public TestGapTreeMapWrapper(MethodBasedTreeMapNode treemap, CounterSet<ETestGapState> stateCounter,
			double testGapRatio, CommitDescriptor indexAccessCommit, long baselineTimestamp, List<String> partitions,
			Collection<PublicProjectId> crossAnnotationProjects) {
		this.treemap = treemap;
		for (ETestGapState state : ETestGapState.values()) {
			stateCounts.put(state, stateCounter.getValue(state));
		}
		this.testGapRatio = testGapRatio;
		this.indexAccessCommit = indexAccessCommit;
		this.baselineTimestamp = baselineTimestamp;
		this.partitions = partitions;
		this.crossAnnotationProjects = new ArrayList<>(crossAnnotationProjects);
	}
}

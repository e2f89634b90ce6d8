/*
 * Declares the per-project indexes that hold external analysis uploads and the data derived from
 * them. configureProject creates thirteen indexes through the creation proxy: upload sessions and
 * status, integrated results, partitions, deletions and per-partition last updates, tracked
 * findings with churn, the finding blacklist with its staging index, and baselines.
 * isCoreConfiguration returns true, and registerQualityIndicators registers the configuration
 * whatever languages and tools are passed.
 */
package com.melnevo.index.external;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configures the indexes of every project that hold external uploads (sessions, their status and the integrated
 * results per partition), the tracked findings with their churn, the finding blacklist and the baselines.
 */
public class ExternalAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public ExternalAnalysisConfiguration() {
		autoExpose();
	}

	/** Creates the indexes. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Session and status indexes hold uploads before integration; the next four hold
		// integrated results, partitions, commits marked for deletion and last updates per
		// partition.
		proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisStatusIndex.class);
		proxy.createProjectIndex(ExternalAnalysisResultIndex.class);
		proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisDeletionIndex.class);
		proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
		// Tracked findings are kept twice, in an index and in a by-ID index, and are followed by
		// their churn list and churn counts.
		proxy.createProjectIndex(TrackedFindingsIndex.class);
		proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
		proxy.createProjectIndex(FindingChurnListIndex.class);
		proxy.createProjectIndex(FindingChurnCountIndex.class);
		// The blacklist is paired with a staging index.
		proxy.createProjectIndex(FindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
		proxy.createProjectIndex(BaselineIndex.class);
	}

	/** Every project takes external uploads. */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** Registers itself regardless of the given languages and tools. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The languages and tools are ignored, so the configuration is registered even when both
		// sets are empty.
		template.registerConfiguration(this);
	}
}

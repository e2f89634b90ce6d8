package com.melnevo.index.external;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The findings of an external tool whose finding descriptions and groups are stored in the
 * {@link ExternalFindingsGroupDescriptionIndex} (e.g. created from a Roslyn or Parasoft report): each stored group of
 * the tool is an analysis group with the descriptions it contains, in the findings' category named after the tool.
 */
public class ExternalFindingsToolConfiguration extends ToolConfigurationBase {

	/** The quality indicator of the groups, as the descriptor creation puts them into profiles. */
	private static final String CODE_ANOMALIES_QUALITY_INDICATOR = "Code Anomalies";

	/** Constructor reading the groups and descriptions of the tool; without a storage system the tool has none. */
	public ExternalFindingsToolConfiguration(EAnalysisTool tool, @Nullable GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		super(tool, tool.getReadableName());
		if (globalStorageSystem == null) {
			return;
		}
		try {
			ExternalFindingsGroupDescriptionIndex index = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			List<ExternalAnalysisGroup> groups = index.getGroups(tool);
			for (ExternalFindingsDescription description : index.getDescriptions(tool)) {
				for (ExternalAnalysisGroup group : groups) {
					if (group.contains(description.getTypeId())) {
						getGroupToQualityIndicator().put(group.getGroupName(), CODE_ANOMALIES_QUALITY_INDICATOR);
						createFindingType(description.getTypeId(), description.getName(), description.getDescription(),
								group.getGroupName(), description.getEnablement(), false, Collections.emptyList());
						break;
					}
				}
			}
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not read the findings descriptions of " + tool, e);
		}
	}
}

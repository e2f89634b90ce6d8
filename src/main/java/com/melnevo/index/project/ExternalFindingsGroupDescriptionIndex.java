package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Global index of the external findings descriptions and the external analysis groups, per
 * analysis tool. Descriptions are keyed by {@code description:TOOL:type-id}, groups by
 * {@code group:TOOL:group-name}.
 */
@Index(name = ExternalFindingsGroupDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = { ExternalFindingsDescription.class, ExternalAnalysisGroup.class })
public class ExternalFindingsGroupDescriptionIndex extends SerializationBasedValueIndex<Serializable>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "external-findings-groups-and-descriptions";

	/** Key prefix of the descriptions. */
	private static final String DESCRIPTION_PREFIX = "description:";

	/** Key prefix of the groups. */
	private static final String GROUP_PREFIX = "group:";

	/** Constructor. */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		super(store);
	}

	/** Returns the descriptions of the given tool. */
	public List<ExternalFindingsDescription> getDescriptions(EAnalysisTool tool) throws StorageException {
		return getValuesOfType(DESCRIPTION_PREFIX + tool.name() + ":", ExternalFindingsDescription.class);
	}

	/** Returns the description with the given type ID of the tool or <code>null</code>. */
	public ExternalFindingsDescription getDescription(String typeId, EAnalysisTool tool) throws StorageException {
		return (ExternalFindingsDescription) getValue(descriptionKey(typeId, tool));
	}

	/** Stores the given descriptions of the tool, replacing those with the same type IDs. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions, EAnalysisTool tool)
			throws IOException, StorageException {
		PairList<String, Serializable> keysAndValues = new PairList<>();
		for (ExternalFindingsDescription description : descriptions) {
			keysAndValues.add(descriptionKey(description.getTypeId(), tool), description);
		}
		setValues(keysAndValues);
	}

	/** Deletes the description with the given type ID of the tool. */
	public void deleteDescription(String typeId, EAnalysisTool tool) throws StorageException {
		removeValue(descriptionKey(typeId, tool));
	}

	/** Returns all descriptions together with their tools. */
	public PairList<ExternalFindingsDescription, EAnalysisTool> getAllDescriptionsWithTools() throws StorageException {
		PairList<ExternalFindingsDescription, EAnalysisTool> result = new PairList<>();
		for (Pair<String, Serializable> entry : getEntriesStartingWith(DESCRIPTION_PREFIX)) {
			String toolAndId = entry.getFirst().substring(DESCRIPTION_PREFIX.length());
			EAnalysisTool tool = EAnalysisTool.valueOf(toolAndId.substring(0, toolAndId.indexOf(':')));
			result.add((ExternalFindingsDescription) entry.getSecond(), tool);
		}
		return result;
	}

	/** Returns the groups of the given tool. The list may be modified. */
	public List<ExternalAnalysisGroup> getGroups(EAnalysisTool tool) throws StorageException {
		return getValuesOfType(GROUP_PREFIX + tool.name() + ":", ExternalAnalysisGroup.class);
	}

	/** Returns the group with the given name of the tool or <code>null</code>. */
	public ExternalAnalysisGroup getGroup(String groupName, EAnalysisTool tool) throws StorageException {
		return (ExternalAnalysisGroup) getValue(groupKey(groupName, tool));
	}

	/** Stores the given groups of the tool, replacing those with the same names. */
	public void storeGroups(List<ExternalAnalysisGroup> groups, EAnalysisTool tool)
			throws IOException, StorageException {
		PairList<String, Serializable> keysAndValues = new PairList<>();
		for (ExternalAnalysisGroup group : groups) {
			keysAndValues.add(groupKey(group.getGroupName(), tool), group);
		}
		setValues(keysAndValues);
	}

	/** Deletes the group with the given name of the tool. */
	public void deleteGroup(String groupName, EAnalysisTool tool) throws StorageException {
		removeValue(groupKey(groupName, tool));
	}

	/** Returns the groups of all tools. */
	public List<ExternalAnalysisGroup> getAllGroups() throws StorageException {
		return getValuesOfType(GROUP_PREFIX, ExternalAnalysisGroup.class);
	}

	/** Returns the values stored under keys with the given prefix. */
	private <T> List<T> getValuesOfType(String prefix, Class<T> type) throws StorageException {
		List<T> result = new ArrayList<>();
		for (Pair<String, Serializable> entry : getEntriesStartingWith(prefix)) {
			result.add(type.cast(entry.getSecond()));
		}
		return result;
	}

	private static String descriptionKey(String typeId, EAnalysisTool tool) {
		return DESCRIPTION_PREFIX + tool.name() + ":" + typeId;
	}

	private static String groupKey(String groupName, EAnalysisTool tool) {
		return GROUP_PREFIX + tool.name() + ":" + groupName;
	}
}

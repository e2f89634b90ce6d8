package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The methods each issue changed, with the timestamp of the issue's latest change of each, by internal issue ID. */
@Index(name = MethodIssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIssueIndex extends SerializationBasedValueIndex<HashMap<MethodLocation, Long>>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "method-issues";

	/** The pseudo issue of the changes that no issue is linked to. */
	public static final MelnevoIssueId NO_ISSUE = MelnevoIssueId
			.fromInternalId(MelnevoIssueId.computeInternalId("melnevo", "no-issue"));

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/** Returns the changed methods of each issue, in the order of the IDs; empty for an issue without changes. */
	public List<Map<MethodLocation, Long>> getMappingsForIssueIds(List<MelnevoIssueId> issueIds)
			throws StorageException {
		List<Map<MethodLocation, Long>> result = new ArrayList<>();
		for (HashMap<MethodLocation, Long> mapping : getValues(
				CollectionUtils.map(issueIds, MelnevoIssueId::getInternalId))) {
			result.add(mapping == null ? new HashMap<>() : mapping);
		}
		return result;
	}
}

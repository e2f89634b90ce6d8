package com.melnevo.index.testgap;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.index.analysis.structure.MethodMetricAnalyzerBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Keeps the {@link MethodInfoIndex} in line with the methods of the changed elements of the "content" index: a method
 * whose code differs from that of its namesake before is changed at the commit (with the namesake as predecessor), one
 * without namesake is added, and one that only moved keeps its latest change. The methods changed at a commit count
 * for the issues that the commit names ({@link MethodIssueIndex}).
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class MethodInfoSynchronizer extends AnalysisStepBase {

	/** The delta of the elements. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The elements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The methods per file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodInfoIndex methodInfoIndex;

	/** The issues that the commits name. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex issueMappingIndex;

	/** The methods that each issue changed. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIssueIndex methodIssueIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		List<MethodLocation> changedMethods = new ArrayList<>();
		Map<MethodLocation, MethodLocation> movedMethods = new HashMap<>();
		List<String> paths = new ArrayList<>(contentDelta.getAddedOrChangedKeysAsStrings());
		paths.addAll(contentDelta.getDeletedKeysAsStrings());
		for (String path : paths) {
			TokenElementInfo element = contentIndex.getValue(path);
			List<MethodInfo> oldMethods = methodInfoIndex.getValue(path);
			ArrayList<MethodInfo> newMethods = new ArrayList<>();
			if (element != null && element.getShallowEntitiesWithoutPreprocessorTokens() != null) {
				newMethods = updateMethods(path, oldMethods,
						MethodMetricAnalyzerBase.listMethods(element.getShallowEntitiesWithoutPreprocessorTokens()),
						commit);
			}
			for (MethodInfo method : newMethods) {
				MethodLocation location = new MethodLocation(path, method.getRegion());
				if (method.getLastChangedTimestamp() == commit.getTimestamp()) {
					changedMethods.add(location);
				}
				// a method updated at the commit with a predecessor was changed or moved there
				if (commit.equals(method.getLastInfoUpdateCommit()) && !method.getPredecessors().isEmpty()) {
					movedMethods.put(new MethodLocation(path,
							MethodInfoIndex.getRegion(method.getPredecessors().getSecond(0))), location);
				}
			}
			if (newMethods.isEmpty()) {
				methodInfoIndex.removeValue(path);
			} else {
				methodInfoIndex.setValue(path, newMethods);
			}
		}
		addToIssues(changedMethods, movedMethods, commit);
	}

	/**
	 * Adds the methods changed (or added) at the commit to the methods of the issues that the commit names; their
	 * methods that the commit moved (by their old location) take the new location.
	 */
	private void addToIssues(List<MethodLocation> changedMethods, Map<MethodLocation, MethodLocation> movedMethods,
			CommitDescriptor commit) throws StorageException {
		List<MelnevoIssueId> issueIds = issueMappingIndex.getIssuesForCommit(commit);
		if ((changedMethods.isEmpty() && movedMethods.isEmpty()) || issueIds == null) {
			return;
		}
		for (MelnevoIssueId issueId : issueIds) {
			HashMap<MethodLocation, Long> methods = methodIssueIndex.getValue(issueId.getInternalId());
			if (methods == null) {
				methods = new HashMap<>();
			}
			Map<MethodLocation, Long> moved = new HashMap<>();
			for (Map.Entry<MethodLocation, MethodLocation> move : movedMethods.entrySet()) {
				Long timestamp = methods.remove(move.getKey());
				if (timestamp != null) {
					moved.put(move.getValue(), timestamp);
				}
			}
			methods.putAll(moved);
			for (MethodLocation method : changedMethods) {
				methods.put(method, commit.getTimestamp());
			}
			methodIssueIndex.setValue(issueId.getInternalId(), methods);
		}
	}

	/** Returns the infos of the methods of the file at the commit, from the methods' entities and the old infos. */
	/* package */ static ArrayList<MethodInfo> updateMethods(String path, List<MethodInfo> oldMethods,
			List<ShallowEntity> entities, CommitDescriptor commit) {
		Map<String, List<MethodInfo>> oldMethodsByName = groupByName(oldMethods);
		Map<String, Integer> occurrences = new HashMap<>();
		ArrayList<MethodInfo> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			String name = String.valueOf(entity.getName());
			int occurrence = occurrences.merge(name, 1, Integer::sum) - 1;
			OffsetBasedRegion region = new OffsetBasedRegion(entity.getStartOffset(), entity.getEndOffset());
			String digest = calculateDigest(entity);
			List<MethodInfo> namesakes = oldMethodsByName.getOrDefault(name, List.of());
			if (occurrence >= namesakes.size()) {
				result.add(new MethodInfo(region, name, commit.getTimestamp(), commit, new PairList<>(), digest));
				continue;
			}
			MethodInfo oldMethod = namesakes.get(occurrence);
			boolean changed = !digest.equals(oldMethod.getContentDigest());
			if (!changed && region.equals(oldMethod.getRegion())) {
				result.add(oldMethod);
				continue;
			}
			PairList<CommitDescriptor, String> predecessors = new PairList<>();
			CommitDescriptor oldCommit = oldMethod.getLastInfoUpdateCommit();
			if (oldCommit == null) {
				oldCommit = new CommitDescriptor(commit.getBranchName(), oldMethod.getLastChangedTimestamp());
			}
			predecessors.add(oldCommit, MethodInfoIndex.makeKeyFromPathAndRegion(path, oldMethod.getRegion()));
			long lastChanged = oldMethod.getLastChangedTimestamp();
			if (changed) {
				lastChanged = commit.getTimestamp();
			}
			result.add(new MethodInfo(region, name, lastChanged, commit, predecessors, digest));
		}
		return result;
	}

	/** Returns the methods by name, each list in file order. */
	private static Map<String, List<MethodInfo>> groupByName(List<MethodInfo> methods) {
		Map<String, List<MethodInfo>> result = new HashMap<>();
		if (methods != null) {
			for (MethodInfo method : methods) {
				result.computeIfAbsent(method.getMethodName(), name -> new ArrayList<>()).add(method);
			}
		}
		return result;
	}

	/** Returns the digest of the method's tokens, which ignores changes of layout. */
	private static String calculateDigest(ShallowEntity entity) {
		StringBuilder text = new StringBuilder();
		for (IToken token : entity.includedTokens()) {
			text.append(token.getText()).append('\n');
		}
		return DigestUtils.md5Hex(text.toString());
	}
}

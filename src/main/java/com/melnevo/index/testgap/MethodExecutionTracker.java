package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Marks the methods that the uploaded line coverage of a partition executes: a method counts as executed when a line
 * of it is covered (fully or partially). It becomes the latest test of the method in the partition
 * ({@link MethodLastTestedIndex}) and its latest execution in the project ({@link ExecutedMethodIndex}).
 */
public class MethodExecutionTracker {

	/**
	 * Records the methods executed by the coverage (by uniform path) that was uploaded to the partition at the
	 * commit; the methods' other tests in the partition stay.
	 */
	public static void trackPartition(IndexLayer indexLayer, InternalProjectId projectId,
			HistoryAccessOption writeOption, CommitDescriptor commit, String partition,
			PairList<String, LineCoverageInfo> coverage) throws StorageException {
		MethodInfoIndex methodInfoIndex = indexLayer.openProjectIndex(projectId, MethodInfoIndex.class, writeOption);
		TokenElementIndex contentIndex = indexLayer.openProjectIndex(projectId, TokenElementIndex.class, "content",
				writeOption);
		MethodLastTestedIndex lastTestedIndex = indexLayer.openProjectIndex(projectId, MethodLastTestedIndex.class,
				writeOption);
		ExecutedMethodIndex executedMethodIndex = indexLayer.openProjectIndex(projectId, ExecutedMethodIndex.class,
				writeOption);
		for (int i = 0; i < coverage.size(); i++) {
			String path = coverage.getFirst(i);
			List<MethodInfo> methods = methodInfoIndex.getValue(path);
			TokenElementInfo element = contentIndex.getValue(path);
			if (methods == null || element == null) {
				continue;
			}
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			String key = MethodLastTestedIndex.makeKey(partition, path);
			List<AssociatedMethodTestInfo> oldInfos = lastTestedIndex.getValue(key);
			ArrayList<AssociatedMethodTestInfo> infos = new ArrayList<>();
			for (MethodInfo method : methods) {
				if (isExecuted(method, converter, coverage.getSecond(i))) {
					infos.add(new AssociatedMethodTestInfo(commit, path, method.getRegion(), partition));
					String methodKey = MethodInfoIndex.makeKeyFromPathAndRegion(path, method.getRegion());
					executedMethodIndex.setOrMergeValue(methodKey, commit.getTimestamp(), Math::max);
				} else if (oldInfos != null) {
					oldInfos.stream().filter(info -> info.getAssociatedRegion().equals(method.getRegion()))
							.forEach(infos::add);
				}
			}
			if (!infos.isEmpty()) {
				lastTestedIndex.setValue(key, infos);
			}
		}
	}

	/** Returns whether a line of the method is covered. */
	private static boolean isExecuted(MethodInfo method, LineOffsetConverter converter, LineCoverageInfo coverage) {
		int startLine = converter.getLine(method.getRegion().getStart());
		int endLine = converter.getLine(method.getRegion().getEnd());
		for (int line = startLine; line <= endLine; line++) {
			ELineCoverage lineCoverage = coverage.getLineCoverage(line);
			if (lineCoverage != null && lineCoverage != ELineCoverage.NOT_COVERED) {
				return true;
			}
		}
		return false;
	}
}

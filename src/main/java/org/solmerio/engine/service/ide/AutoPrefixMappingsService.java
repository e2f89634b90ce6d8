package org.solmerio.engine.service.ide;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.shared.data.ProjectMapping;

/**
 * Maps local file paths of an IDE to path prefixes of the project: a local path is matched to the project files with
 * the longest common path suffix, and the part of the project path before that suffix is the prefix.
 */
@Path("api/projects/{project}/auto-prefix-mappings")
public class AutoPrefixMappingsService extends ApiBase implements IAutoPrefixMappingsServiceApi {

	@Override
	public List<ProjectMapping> calculateProjectMappings(String branch, List<String> filePaths)
			throws StorageException {
		return calculateProjectMappings(getProjectStorageSystem(), serviceInfo.getPrimaryPublicId(), branch,
				filePaths);
	}

	/**
	 * Returns the prefixes of the project to which the paths can be mapped on the branch (the default branch if
	 * null), the prefixes matching most paths first.
	 */
	public static List<ProjectMapping> calculateProjectMappings(ProjectStorageSystem storageSystem,
			PublicProjectId project, String branch, List<String> filePaths) throws StorageException {
		String branchName = branch;
		if (branchName == null) {
			branchName = getDefaultBranchName(storageSystem);
		}
		PathLookupIndex pathLookupIndex = storageSystem.openProjectIndex(PathLookupIndex.class,
				HistoryAccessOption.readHead(branchName));
		Map<String, Integer> prefixCounts = new LinkedHashMap<>();
		for (String filePath : filePaths) {
			String localPath = filePath.trim().replace('\\', '/');
			for (String uniformPath : pathLookupIndex.lookupAllPaths(localPath)) {
				prefixCounts.merge(getPrefix(uniformPath, localPath), 1, Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> entries = new ArrayList<>(prefixCounts.entrySet());
		entries.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
		List<ProjectMapping> mappings = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : entries) {
			mappings.add(new ProjectMapping(project.toString(), entry.getKey()));
		}
		return mappings;
	}

	/** Returns the part of the uniform path before the path segments it has in common with the end of the local path. */
	private static String getPrefix(String uniformPath, String localPath) {
		String[] uniformSegments = uniformPath.split("/");
		String[] localSegments = localPath.split("/");
		int common = 0;
		while (common < uniformSegments.length && common < localSegments.length
				&& uniformSegments[uniformSegments.length - 1 - common]
						.equals(localSegments[localSegments.length - 1 - common])) {
			common++;
		}
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < uniformSegments.length - common; i++) {
			prefix.append(uniformSegments[i]).append('/');
		}
		return prefix.toString();
	}
}

/*
 * Detects clones between a project's code and a folder of external code on the server's disk, and
 * stores the result with progress messages in the project's ExternalXCloneIndex. execute first
 * reads the JSON parameter and the external files, then the project's files at the head of its
 * default branch, and hands both to detectClones. detectClones chunks all files into throwaway
 * in-memory indexes, runs the clone detector and keeps only clone classes with instances on both
 * sides. The status is overwritten at each step, so it always shows the latest stage or the
 * failure message.
 */
package com.melnevo.index.audit.analysis.xclones;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.code_clones.report.CollectingCloneClassReporter;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Detects clones between the code of a project (at the head of its default branch) and external code in a folder on
 * the server's disk (see {@link ExternalXClonesParameter}); only clone classes with instances on both sides are kept
 * in the {@link ExternalXCloneIndex}.
 */
public class ExternalXCloneTrigger extends PrivilegedTriggerBase {

	/** The length of the chunks the code is split into for clone detection. */
	private static final int CHUNK_LENGTH = 5;

	/**
	 * Status updates go to the same index as the result, so a reader can follow the run while it
	 * is in progress.
	 */
	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ExternalXCloneIndex resultIndex = indexLayer.openProjectIndex(projectId, ExternalXCloneIndex.class, null);
		try {
			ExternalXClonesParameter parameter = JsonUtils.deserializeFromJson(jobDescriptor.getParameter(),
					ExternalXClonesParameter.class);
			resultIndex.updateStatus(new ExternalXCloneStatus("Reading external code..."));
			List<TokenElementInfo> externalElements = readExternalElements(parameter);
			resultIndex.updateStatus(new ExternalXCloneStatus("Detecting clones..."));
			// The project's code is read only here, after the external code, so a missing external
			// folder fails before the project index is opened.
			List<ExternalXCloneClass> cloneClasses = detectClones(readProjectElements(projectId), externalElements,
					parameter.getMinCloneLength());
			resultIndex.setCloneClasses(cloneClasses);
			resultIndex.updateStatus(new ExternalXCloneStatus("Finished: found " + cloneClasses.size()
					+ " clone classes with " + externalElements.size() + " external files."));
		} catch (SolmeRioException | IOException | RuntimeException e) {
			// The failure message replaces the progress status; the clone classes from an earlier
			// run are left unchanged.
			resultIndex.updateStatus(new ExternalXCloneStatus("Failed: " + e.getMessage()));
			// Only storage errors are rethrown to the trigger framework; other failures end the
			// run with just the recorded status.
			if (e instanceof StorageException storageException) {
				throw storageException;
			}
		}
	}

	/** Reads the project's code at the head of its default branch. */
	private List<TokenElementInfo> readProjectElements(InternalProjectId projectId) throws StorageException {
		// The head of the default branch is read, so code on other branches is never compared.
		String defaultBranch = indexLayer.openProjectIndex(projectId, CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
		TokenElementIndex contentIndex = indexLayer.openProjectIndex(projectId, TokenElementIndex.class, "content",
				HistoryAccessOption.readHead(defaultBranch));
		List<TokenElementInfo> elements = new ArrayList<>();
		// Null values among the index entries are skipped.
		for (TokenElementInfo element : contentIndex.getAllEntries().getSecondList()) {
			if (element != null) {
				elements.add(element);
			}
		}
		return elements;
	}

	/** Reads the external files of known languages that match the include pattern. */
	private static List<TokenElementInfo> readExternalElements(ExternalXClonesParameter parameter)
			throws IOException, SolmeRioException {
		File folder = new File(parameter.getExternalPath());
		// A path that does not exist or is a regular file fails here, and the failure shows up in
		// the status message.
		if (!folder.isDirectory()) {
			throw new SolmeRioException("External code folder " + folder + " does not exist");
		}
		// An empty pattern becomes ".*", which includes every file of a known language.
		Pattern includePattern = Pattern.compile(parameter.getIncludePattern().isEmpty() ? ".*"
				: parameter.getIncludePattern());
		List<TokenElementInfo> elements = new ArrayList<>();
		try (Stream<Path> files = Files.walk(folder.toPath())) {
			// The walk is recursive and is closed by the try-with-resources block; directories and
			// other non-regular entries are filtered out.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String path = file.toAbsolutePath().toString().replace('\\', '/');
				ELanguage language = ELanguage.fromPath(path);
				// Files whose language cannot be derived from the path yield null and are ignored.
				if (language != null && includePattern.matcher(path).matches()) {
					elements.add(TokenElementInfo.createWithLocalPreprocessing(path, language,
							FileSystemUtils.readFileUTF8(file.toFile())));
				}
			}
		}
		return elements;
	}

	/** Detects the clone classes with instances in both the project and the external code. */
	/* package */ static List<ExternalXCloneClass> detectClones(List<TokenElementInfo> projectElements,
			List<TokenElementInfo> externalElements, int minCloneLength) throws StorageException {
		// Both chunk indexes use fresh in-memory stores, so nothing from this detection is
		// persisted except the returned classes.
		CloneChunkByPathIndex byPath = new CloneChunkByPathIndex(new InMemoryStore());
		CloneChunkByHashIndex byHash = new CloneChunkByHashIndex(new InMemoryStore());
		byPath.setChunkLength(CHUNK_LENGTH);
		List<String> paths = new ArrayList<>();
		List<CloneChunkList> chunkLists = new ArrayList<>();
		Set<String> externalPaths = new HashSet<>();
		List<TokenElementInfo> allElements = new ArrayList<>(projectElements);
		allElements.addAll(externalElements);
		for (TokenElementInfo element : allElements) {
			CloneChunkList chunks = CloneChunkList.createChunks(element.getUniformPath(),
					FastUnifiedNormalization.getNormalizedUnits(element), CHUNK_LENGTH);
			byPath.setValue(element.getUniformPath(), chunks);
			paths.add(element.getUniformPath());
			chunkLists.add(chunks);
		}
		for (TokenElementInfo element : externalElements) {
			externalPaths.add(element.getUniformPath());
		}
		// The hash index receives the chunks of every file on both sides, so chunks in project
		// files can be found as matches for external ones.
		byHash.updateChunks(paths, chunkLists);

		CollectingCloneClassReporter reporter = new CollectingCloneClassReporter();
		// Only the external paths are passed to reportClones.
		new CloneDetector(byPath, byHash).reportClones(new ArrayList<>(externalPaths), reporter, minCloneLength,
				false);
		List<ExternalXCloneClass> result = new ArrayList<>();
		int nextId = 1;
		for (CloneClass cloneClass : reporter.getCloneClasses()) {
			// Ids are numbered in reporter order and a number is used up even when the class is
			// dropped below; if the second class has only external clones, the result holds
			// x-clone-1 and x-clone-3.
			String id = "x-clone-" + nextId++;
			List<CloneInfo> projectClones = new ArrayList<>();
			List<CloneInfo> externalClones = new ArrayList<>();
			for (Clone clone : cloneClass.getClones()) {
				CloneInfo info = new CloneInfo(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
						clone.getLocation().getRawEndLine(), clone.getLengthInUnits(), id);
				// A clone counts as external exactly when its path came from the external file
				// list; every other clone is a project clone.
				if (externalPaths.contains(clone.getUniformPath())) {
					externalClones.add(info);
				} else {
					projectClones.add(info);
				}
			}
			// Classes with instances on only one side are dropped.
			if (!projectClones.isEmpty() && !externalClones.isEmpty()) {
				result.add(new ExternalXCloneClass(id, cloneClass.getNormalizedLength(), projectClones,
						externalClones));
			}
		}
		return result;
	}
}

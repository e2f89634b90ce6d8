package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ArchitectureInfoUtils;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.architecture.ArchitectureConverter.EArchitectureFormat;
import com.melnevo.service.architecture.ArchitectureExternalUploadInfoService.ArchitectureCommitUploadInfo;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Service that manages all REST API operations to manage the inline architecture upload. Uploads can be performed by
 * using either the Architecture Editor i.e. by sending JSON or alternatively Architecture XML Files using multiparts.
 */
@Path("api/projects/{project}/architectures")
public class ArchitectureUploadService
		extends ExternalUploadServiceBase<ExternalUploadServiceQueryOptions> implements IArchitectureUploadServiceApi {

	/** Architecture commit message param */
	/* package */ static final String COMMIT_MESSAGE_PARAMETER = "message";

	/** Architecture commit message param description */
	/* package */ static final String COMMIT_MESSAGE_PARAMETER_DESCRIPTION = "The commit message describing the changes " +
			"made by the upload.";

	/** Default commit message used for a new added architecture. */
	/* package */ static final String DEFAULT_COMMIT_MESSAGE = "Imported new architecture";

	/** Lock prefix to ensure only one architecture upload per service can be processed at the same time. */
	private static final String LOCK_PREFIX = "architecture-upload-lock-";

	/** {@inheritDoc} */
	@Override
	public void uploadArchitecture(
			ExternalUploadServiceQueryOptions parameters,
			String commitMessage,
			ArchitectureInfoWithUniformPath architectureInfo
	) throws SolmeRioException {
		ArchitectureInfoUtils.validate(architectureInfo.architecture);
		CommitDescriptor artificialUploadCommit = getCorrectedCommit(getUploadCommit(parameters), false);
		// The lock key includes the service's internal id, so editor uploads for the same service
		// run one at a time. Validation and commit correction happen before locking, so invalid
		// requests fail without taking the lock.
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			processRequestContent(architectureInfo, commitMessage, artificialUploadCommit);
		} finally {
			// Released in finally so a failing upload does not keep the lock held.
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void uploadArchitecture(
			ExternalUploadServiceQueryOptions parameters,
			String commitMessage,
			EArchitectureFormat format,
			String templatePath,
			MultiPart multiPart
	) throws StorageException, BadRequestException {
		CommitDescriptor artificialUploadCommit = getCorrectedCommit(getUploadCommit(parameters), false);
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			processMultiPartData(multiPart, parameters.getCommit(), format, templatePath, commitMessage,
					artificialUploadCommit);
		} finally {
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteAllArchitectureCommits(
			UniformPath uniformPath,
			String commitMessage
	) throws StorageException {
		// Each recorded upload of the path gets its own delete at that upload's commit.
		for (ArchitectureCommitUploadInfo uploadInfo : ArchitectureExternalUploadInfoService.extractArchitectureUploadInfoListForPath(
				uniformPath, openExternalResultBranchingLayer())) {
			deleteArchitecture(uniformPath, commitMessage, uploadInfo.commit);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteArchitecture(
			ExternalUploadServiceQueryOptions parameters,
			UniformPath uniformPath,
			String commitMessage
	) throws StorageException {
		CommitDescriptor artificialUploadCommit = getUploadCommit(parameters);
		deleteArchitecture(uniformPath, commitMessage, artificialUploadCommit);
	}

	/**
	 * Handles the uploaded MultiPart form data containing one or multiple architectures.
	 */
	private void processMultiPartData(
			MultiPart multiPart,
			UnresolvedCommitDescriptor commit,
			EArchitectureFormat format,
			String templatePath,
			String commitMessage,
			CommitDescriptor artificialUploadCommit
	) throws BadRequestException, StorageException {
		List<BodyPart> bodyParts = multiPart.getBodyParts();
		List<String> architecturesAsXml = new ArrayList<>(bodyParts.size());
		List<String> paths = new ArrayList<>(bodyParts.size());

		try {
			// Parts with any media type other than octet-stream or plain text are skipped without
			// an error.
			for (BodyPart part : bodyParts.stream().filter(
					part -> part.getMediaType().equals(MediaType.APPLICATION_OCTET_STREAM_TYPE) ||
							part.getMediaType().equals(MediaType.TEXT_PLAIN_TYPE)).collect(Collectors.toList())) {
				// If the part is named "file", the file name is used as architecture path; otherwise the part name
				// itself is the user-defined custom architecture path.
				FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
				String inputArchitecturePath = contentDisposition.getName();
				// A part named "file" takes its path from the uploaded file name. Any other part
				// name is used as the path itself.
				if (inputArchitecturePath.equals("file")) {
					inputArchitecturePath = contentDisposition.getFileName();
				}

				String architecturePath = sanitizeArchitecturePath(inputArchitecturePath);
				paths.add(architecturePath);

				ArchitectureConverter converter = new ArchitectureConverter(serviceInfo, templatePath,
						architecturePath, determineHistoryOption(commit));
				String architectureInXMLFormat = converter.convertArchitecture(readBodyPart(part), format);

				architecturesAsXml.add(architectureInXMLFormat);
			}
		} catch (IOException e) {
			// Failures while reading a part become 500, unlike content errors, which become 400.
			throw new InternalServerErrorException(e);
		}
		processUpload(architecturesAsXml, paths, commitMessage, artificialUploadCommit, true);
	}

	private static String sanitizeArchitecturePath(String uniformPath) throws BadRequestException {
		// Preconditions throws IllegalArgumentException here, not BadRequestException.
		Preconditions.checkArgument(!uniformPath.isEmpty(), "Architecture file must have a name.");

		// The extension check runs on the untrimmed input. Trimming and stripping a single leading
		// slash happen only afterwards.
		if (!ArchitectureDefinition.isArchitectureFile(uniformPath)) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}
		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	private void deleteArchitecture(
			UniformPath uniformPath,
			String commitMessage,
			CommitDescriptor artificialUploadCommit
	) throws StorageException, BadRequestException {
		BranchCommitInfo branchCommitInfo =
				openExternalResultBranchingLayer().getNewestCommitBeforeOrAt(artificialUploadCommit.getBranchName(),
						artificialUploadCommit.getTimestamp());
		// Without any architecture commit at or before the delete timestamp there is nothing to
		// delete, so the request is rejected with 400.
		if (branchCommitInfo == null) {
			throw new BadRequestException("Can't perform architecture delete for project with no architecture commit.");
		}

		// The same list is recorded as the deleted paths in the upload info and as the paths
		// marked DELETE in the analysis-state index.
		List<String> deletedPaths = Collections.singletonList(uniformPath.toString());
		ArchitectureUploadInfo uploadInfo;
		// A commit name is built from branch and timestamp, so a delete at the exact timestamp of
		// an existing upload would produce the same key. Passing null to insertArchitectureUpload
		// skips writing a new commit and the analysis-state entries for the deleted path.
		if (Arrays.equals(branchCommitInfo.getCommitName(),
				BranchCommitInfoBasedBranchingLayerBase.createCommitName(
						artificialUploadCommit.getBranchName(),
						artificialUploadCommit.getTimestamp()))) {
			/*
			When the timestamp of the delete already belongs to an architecture upload, no new commit is created
			in order to not overwrite the existing commit key.
			*/
			uploadInfo = null;
		}
		else {
			uploadInfo = new ArchitectureUploadInfo(
					serviceInfo.getUser().getUsername(),
					commitMessage,
					CollectionUtils.emptyList(),
					CollectionUtils.emptyList(),
					deletedPaths
			);
		}

		// uploadInfo may be null here. The rollback, the replay and the scheduling still run in
		// that case, under the lock of the uploads.
		Lock lock = serviceInfo.getLockProvider().obtainLock(LOCK_PREFIX + serviceInfo.getInternalId());
		lock.lock();
		try {
			insertArchitectureUpload(artificialUploadCommit, EArchitectureUploadType.DELETE, uploadInfo, deletedPaths);
		} finally {
			lock.unlock();
		}
	}

	private void processRequestContent(
			ArchitectureInfoWithUniformPath architectureInfo,
			String commitMessage,
			CommitDescriptor artificialUploadCommit
	) throws SolmeRioException {
		ArchitectureDefinition architecture =
				ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo.architecture);
		// The editor JSON is turned into XML with the same serializer that
		// validateArchitectureContent uses. This keeps the comparison in processUpload consistent
		// with the stored form.
		List<String> architecturesAsXml = Collections.singletonList(ArchitectureEditorUtils
				.architectureDefinitionToXML(
						architecture, serviceInfo.getPrimaryPublicId()));
		List<String> paths = Collections.singletonList(architectureInfo.uniformPath);
		processUpload(architecturesAsXml, paths, commitMessage, artificialUploadCommit, false);
	}

	private void processUpload(
			List<String> architecturesAsXml,
			List<String> paths,
			String commitMessage,
			CommitDescriptor artificialUploadCommit,
			boolean isImport
	) throws StorageException {
		// Only architectures whose content differs from the current one will be saved again
		Map<String, String> pathToArchitecture =
				buildCurrentPathToArchitectureMapping(paths, artificialUploadCommit);
		List<String> newPaths = new ArrayList<>();
		List<String> newArchitectureData = new ArrayList<>();

		for (int i = 0; i < paths.size(); i++) {
			// A path with no current architecture maps to null, and equals(null) is false, so new
			// paths are always stored. If every architecture is unchanged, storeArchitectures
			// still runs with empty lists.
			if (!architecturesAsXml.get(i).equals(pathToArchitecture.get(paths.get(i)))) {
				newPaths.add(paths.get(i));
				newArchitectureData.add(architecturesAsXml.get(i));
			}
		}
		storeArchitectures(newArchitectureData, newPaths, commitMessage, artificialUploadCommit, isImport);
	}

	private void storeArchitectures(
			List<String> architecturesAsXml,
			List<String> paths,
			String commitMessage,
			CommitDescriptor artificialUploadCommit,
			boolean isImport
	) throws StorageException {
		// The lists passed in are modified in place with set(). processUpload hands over fresh
		// ArrayLists, because singleton lists would reject set().
		validateArchitectureContent(paths, architecturesAsXml);
		if (isImport) {
			// Only multipart imports get the creator and date stamped, using the uploading user
			// and the upload commit's timestamp.
			setCreatorAndCreationDate(paths, architecturesAsXml, artificialUploadCommit);
		}

		ArchitectureUploadInfo uploadInfo = new ArchitectureUploadInfo(
				serviceInfo.getUser().getUsername(),
				commitMessage,
				paths,
				architecturesAsXml,
				CollectionUtils.emptyList()
		);

		insertArchitectureUpload(artificialUploadCommit, EArchitectureUploadType.ADD, uploadInfo, paths);
	}

	private void validateArchitectureContent(List<String> paths, List<String> architectureData) {
		for (int i = 0; i < paths.size(); ++i) {
			// At this point we're able to make sure our architecture content is actually in XML format e.g. JSON
			// architecture definitions are converted here (Architecture Editor).
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i)));
			try {
				ArchitectureDefinition architectureDefinition =
						ArchitectureDefinitionReader.read(paths.get(i), architectureData.get(i));
				// The stored text is the re-serialized form. Later uploads are compared against
				// this form in processUpload.
				architectureData.set(i, ArchitectureEditorUtils.architectureDefinitionToXML(architectureDefinition,
						serviceInfo.getPrimaryPublicId()));
			} catch (SolmeRioException e) {
				LOGGER.error(e);
				Response response = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
				// Parse errors reach the client as 400, with the reader's message as the body.
				throw new BadRequestException(response, e);
			}
		}
	}

	private void setCreatorAndCreationDate(
			List<String> paths,
			List<String> architectureData,
			CommitDescriptor artificialUploadCommit
	) {
		CollectionUtils.forEachWithException(paths, architectureData, (path, architecture) -> {
			try {
				ArchitectureDefinition architectureDefinition =
						ArchitectureDefinitionReader.read(path, architecture);
				architectureDefinition.setCreationAndModificationInfo(
						new ArchitectureCreationModificationInfo(serviceInfo.getUser().getUsername(),
								artificialUploadCommit.getTimestamp()));

				// Replaces the list entry at the first position whose text equals the input
				// architecture.
				architectureData.set(architectureData.indexOf(architecture),
						ArchitectureEditorUtils.architectureDefinitionToXML(architectureDefinition,
								serviceInfo.getPrimaryPublicId()));
			} catch (SolmeRioException e) {
				Response response = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
				throw new BadRequestException(response, e);
			}
		});
	}

	private String ensureArchitectureInXMLFormat(String architectureData) {
		try {
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJson(architectureData, ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo);
			return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId());
		} catch (SolmeRioException e) {
			/*
			If an SolmeRioException is thrown, the architecture was already in XML format or has an unsupported format.
			In that case we should return the original input.
			*/
			return architectureData;
		}
	}

	/**
	 * Builds the current path to architecture mapping for all given paths at the artificial upload commit. This will
	 * combine the content index and all previous architecture commits to create a mapping from path to the newest
	 * architecture definition before the given upload commit.
	 */
	private Map<String, String> buildCurrentPathToArchitectureMapping(
			List<String> paths,
			CommitDescriptor artificialUploadCommit
	) throws StorageException {
		Map<String, String> pathToArchitecture = new HashMap<>();
		// This value is used in order to know exactly which architecture commits to consider
		long newestTimestampInContentIndex =
				loadArchitecturesFromContentIndex(paths, artificialUploadCommit, pathToArchitecture);

		List<ParentedCommitDescriptor> architectureCommits =
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
						openExternalResultBranchingLayer(), artificialUploadCommit.getBranchName());

		for (ParentedCommitDescriptor commit : architectureCommits) {
			// Both bounds are strict. Commits at or before the content-index timestamp are already
			// reflected in the loaded text. A commit at the upload timestamp itself is about to be
			// rolled back and replayed, so it is not used as the base.
			if (commit.getTimestamp() > newestTimestampInContentIndex &&
					commit.getTimestamp() < artificialUploadCommit.getTimestamp()) {
				ArchitectureUploadInfo commitInfo = openProjectIndex(ExternalArchitectureUploadIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getCommitInfo();
				for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
					// put overwrites, so for each path the commit processed last wins.
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Loads the current architectures for the given paths from the content index at the latest relevant commit at or
	 * before the upload commit. If no content index exists for the branch, this returns 0 to indicate we just consider
	 * all architecture commits.
	 *
	 * @return the timestamp of the commit which was used to load the architectures from the content index, or {@code 0}
	 * if no content index exists for the branch.
	 */
	private long loadArchitecturesFromContentIndex(
			List<String> paths,
			CommitDescriptor uploadCommit,
			Map<String, String> pathToArchitecture
	) throws StorageException {
		String branchName = uploadCommit.getBranchName();
		IBranchingLayer branchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
		BranchCommitInfo newestCommitInContentIndex =
				branchingLayer.getNewestCommitBeforeOrAt(branchName, uploadCommit.getTimestamp());
		if (newestCommitInContentIndex == null) {
			// Returning 0 makes every architecture commit older than the upload count as newer
			// than the content index.
			return 0;
		}

		TokenElementIndex contentIndex =
				new TokenElementIndex(branchingLayer.openStore(
						HistoryAccessOption.readTimestamp(newestCommitInContentIndex.getBranchName(),
								newestCommitInContentIndex.getTimestamp())));

		// getValues yields null for paths unknown to the content index. These are dropped, so such
		// paths stay absent from the map.
		pathToArchitecture.putAll(contentIndex.getValues(paths).stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));

		// The second part of the parsed commit name is the timestamp. The cast unboxes the Long.
		return (long) BranchCommitInfoBasedBranchingLayerBase
				.parseCommitName(newestCommitInContentIndex.getCommitName()).getSecond();
	}

	/**
	 * Inserts the data from the store upload into the individual architecture indexes such as
	 * {@link ExternalArchitectureUploadIndex} and {@link ArchitectureUploadAnalysisStateIndex}. It also schedules the
	 * {@link ExternalArchitectureUploadChangeRetriever}.
	 */
	private void insertArchitectureUpload(
			CommitDescriptor artificialUploadCommit,
			EArchitectureUploadType uploadType,
			ArchitectureUploadInfo uploadInfo,
			List<String> paths
	) throws StorageException {
		// The rollback point sits one timestamp step before the upload, so every existing
		// architecture commit at or after the upload timestamp is rolled back and later replayed
		// on top of the new commit.
		CommitDescriptor artificialRollbackCommit = artificialUploadCommit.cloneWithDecrementedTimestamp();

		BranchCommitInfoBasedBranchingLayerBase uploadBranchingLayer = openExternalResultBranchingLayer();
		List<byte[]> rollbackedCommitKeys =
				collectCommitKeysNewerThanCommit(uploadBranchingLayer, artificialRollbackCommit);
		// These infos must be read before rollbackArchitectureIndexes runs, because the rollback
		// removes the commits they are read from. Entry i belongs to commit key i.
		List<ArchitectureUploadInfo> rollbackedArchitecutreUploadInfos =
				extractArchitectureUploadInfos(uploadBranchingLayer, rollbackedCommitKeys);
		// Computed before the rollback, because afterwards the rolled-back commits can no longer
		// be read.
		boolean needsRollback = !rollbackedArchitecutreUploadInfos.isEmpty();

		rollbackArchitectureIndexes(artificialRollbackCommit, uploadBranchingLayer, rollbackedCommitKeys);

		// Null can be passed if a new delete upload is added on a commit where an upload already exists. In that case we
		// won't create a new commit.
		if (uploadInfo != null) {
			// This will initialize the commit info in the store and create a new commit
			openExternalArchitectureUploadIndex(artificialUploadCommit).setCommitInfo(uploadInfo);
			storeUploadInAnalysisStateIndex(paths, uploadType, artificialUploadCommit);
		}

		updateRollbackedEntriesForReplay(artificialUploadCommit,
				rollbackedCommitKeys, rollbackedArchitecutreUploadInfos);
		// Rolled-back commits are written back under their own branch and timestamp only after the
		// new commit exists, so they apply on top of it again.
		restoreArchitectureUploadStoreData(rollbackedCommitKeys, rollbackedArchitecutreUploadInfos);
		scheduleArchitectureChangeRetriever(artificialUploadCommit, needsRollback);
	}

	/**
	 * Saves the architecture commit contents in the analysis commit index for further processing by
	 * {@link ExternalArchitectureUploadChangeRetriever}.
	 */
	private void storeUploadInAnalysisStateIndex(
			Collection<String> uniformPaths,
			EArchitectureUploadType changeInfo,
			CommitDescriptor uploadCommit
	) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex =
				openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		for (String path : uniformPaths) {
			// Each path is marked with the upload type at the upload commit, for the change
			// retriever to process.
			analysisStateIndex.setValue(path, uploadCommit, changeInfo);
		}
	}

	/**
	 * Inserts the upload info back into the architecture info indexes for the changes and paths that were rolled back
	 * but need to be replayed.
	 */
	private void restoreArchitectureUploadStoreData(
			List<byte[]> commitKeys,
			List<ArchitectureUploadInfo> infos
	) throws StorageException {
		for (int i = 0; i < commitKeys.size(); ++i) {
			Pair<String, Long> parsedKey = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKeys.get(i));
			// The branch and timestamp parsed from the original key restore each commit at its
			// former position.
			openExternalArchitectureUploadIndex(new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond()))
					.setCommitInfo(infos.get(i));
		}
	}

	/**
	 * Schedules a forced rollback job if a rollback is needed and always schedules the
	 * {@link ExternalArchitectureUploadChangeRetriever} trigger.
	 */
	private void scheduleArchitectureChangeRetriever(
			CommitDescriptor uploadCommit,
			boolean rollbackNeeded
	)
			throws StorageException {
		// Forces the analysis to be recomputed from just before the upload whenever later uploads
		// had to be replayed.
		if (rollbackNeeded) {
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			JobDescriptor rollbackJob =
					new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
							ForceRollbackTrigger.class, rollbackCommit,
							"Scheduled due to architecture upload to an older commit.", UUID.randomUUID());
			SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), rollbackJob);
		}

		// Scheduled on every upload and delete, with or without a rollback.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(
				getIndexLayer(), serviceInfo.getInternalId(),
				ExternalArchitectureUploadChangeRetriever.class.getSimpleName()
		);
	}

	/**
	 * Rolls back the upload branched store and the analysis state index.
	 */
	private void rollbackArchitectureIndexes(
			CommitDescriptor rollbackCommit,
			BranchCommitInfoBasedBranchingLayerBase uploadStoreBranchingLayer,
			List<byte[]> rollbackedCommitKeys
	)
			throws StorageException {

		ArchitectureUploadAnalysisStateIndex architectureStateIndex =
				openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);

		if (!rollbackedCommitKeys.isEmpty()) {
			uploadStoreBranchingLayer.performRollback(Collections.singletonMap(rollbackCommit.getBranchName(),
					rollbackCommit.getTimestamp()));
		}

		// The analysis-state index is rolled back even when no upload commits were removed. The
		// upload store is only rolled back when there is something to remove.
		architectureStateIndex.rollbackTo(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp());
	}

	/**
	 * Opens the {@link ExternalArchitectureUploadIndex} under read-head-write mode to be able to perform write
	 * operations.
	 */
	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(CommitDescriptor uploadCommit)
			throws StorageException {
		return openProjectIndex(ExternalArchitectureUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(),
						uploadCommit.getTimestamp()));
	}

	private static List<ArchitectureUploadInfo> extractArchitectureUploadInfos(
			BranchCommitInfoBasedBranchingLayerBase uploadStoreBranchingLayer,
			List<byte[]> newerCommitKeys
	) throws StorageException {
		// Produces one info per key, in the same order, so restoreArchitectureUploadStoreData can
		// pair them by index.
		return CollectionUtils.mapWithException(newerCommitKeys, commitKey -> {
			Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKey);
			IStore branchedView = uploadStoreBranchingLayer.openStore(
					HistoryAccessOption.readTimestamp(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond()));
			return new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		});
	}

	/** {@inheritDoc} */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject(
				"external-architecture-uploads",
				ExternalArchitectureUploadIndex.class
		);
	}

	/* package */ static class ArchitectureInfoWithUniformPath {

		/**
		 * The same names are used on the fields and on the constructor parameters, so JSON reading
		 * and writing use identical keys.
		 */
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String ARCHITECTURE_PROPERTY = "architecture";

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		final String uniformPath;

		@JsonProperty(ARCHITECTURE_PROPERTY)
		final ArchitectureInfo architecture;

		@JsonCreator
		ArchitectureInfoWithUniformPath(
				@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(ARCHITECTURE_PROPERTY) ArchitectureInfo architecture
		) {
			this.uniformPath = uniformPath;
			this.architecture = architecture;
		}
	}
}

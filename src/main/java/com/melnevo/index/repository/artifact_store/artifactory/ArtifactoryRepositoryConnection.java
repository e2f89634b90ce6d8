package com.melnevo.index.repository.artifact_store.artifactory;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connection to a folder of an Artifactory repository that holds zip, tar.gz and tar.bz2 archives of code. Each
 * archive is a commit on the default branch, at the time the archive was last modified, whose files are the files in
 * the archive; its revision is the path of the archive in the folder. The archives are listed and downloaded through
 * Artifactory's REST API, on the server that the account's URI names and with its user and password (HTTP basic
 * authentication, none without a user name), and those read are kept in the {@link ArtifactoryArchiveIndex}.
 */
public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

	/** The file name extensions of the archives read. */
	private static final List<String> ARCHIVE_EXTENSIONS = List.of(".zip", ".tar.gz", ".tar.bz2");

	/** The URL of the Artifactory server, without a slash at its end. */
	private final String serverUrl;

	/** The value of the Authorization header of the requests (null without a user name). */
	private final String authorization;

	/** The repository and the folder in it that holds the archives, without slashes at its ends. */
	private final String repository;

	/** The archives read. */
	private final ArtifactoryArchiveIndex archiveIndex;

	/** The client of the Artifactory server. */
	private final HttpClient httpClient = HttpClient.newHttpClient();

	/** The files (contents by path) of the archive read last. */
	private Pair<String, Map<String, byte[]>> lastArchiveFiles;

	/** Constructor. */
	public ArtifactoryRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters,
			ExternalCredentials credentials, String repository, ArtifactoryArchiveIndex archiveIndex) {
		super(baseParameters);
		this.serverUrl = StringUtils.stripSuffix(credentials.uri, "/");
		this.authorization = StringUtils.isEmpty(credentials.username) ? null
				: "Basic " + Base64.getEncoder().encodeToString((credentials.username + ":"
						+ StringUtils.emptyIfNull(credentials.password)).getBytes(StandardCharsets.UTF_8));
		this.repository = StringUtils.stripSuffix(StringUtils.stripPrefix(repository, "/"), "/");
		this.archiveIndex = archiveIndex;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return "Artifactory: " + serverUrl + "/" + repository;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		String branchName = getDefaultBranchName();
		boolean performedActualWork = false;
		for (ArtifactoryArchive listedArchive : listArchives()) {
			CommitTreeRevision revision = new CommitTreeRevision(listedArchive.path(), branchName);
			if (commitTree.getNodeByRevision(revision) != null) {
				continue;
			}
			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			long timestamp = listedArchive.timestamp();
			Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(branchName);
			if (latestRevision.isPresent()) {
				CommitTreeRevision parentRevision = new CommitTreeRevision(latestRevision.get(), branchName);
				// Commits of a branch must be strictly ordered in time.
				timestamp = Math.max(timestamp, commitTree.getNodeByRevision(parentRevision).getOriginalTimestamp() + 1);
				parentRevisions.add(parentRevision);
			}
			try {
				archiveIndex.storeArchive(new ArtifactoryArchive(listedArchive.path(), timestamp, listedArchive.size(),
						listedArchive.sha1()));
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
			commitTree.addNode(revision, timestamp, parentRevisions, CCSMAssert::fail);
			performedActualWork = true;
		}
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(performedActualWork)
				.build();
	}

	/** Lists the archives of the folder (with its subfolders), the oldest first. */
	private List<ArtifactoryArchive> listArchives() throws RepositoryException {
		JsonNode listing;
		try {
			listing = JsonUtils.getObjectMapper()
					.readTree(get("api/storage/" + repository + "?list&deep=1").body());
		} catch (IOException e) {
			throw new RepositoryException("Invalid answer of Artifactory: " + e.getMessage(), e);
		}
		List<ArtifactoryArchive> archives = new ArrayList<>();
		for (JsonNode file : listing.path("files")) {
			String path = StringUtils.stripPrefix(file.path("uri").asText(), "/");
			if (!file.path("folder").asBoolean() && ARCHIVE_EXTENSIONS.stream().anyMatch(path::endsWith)) {
				archives.add(new ArtifactoryArchive(path,
						OffsetDateTime.parse(file.path("lastModified").asText()).toInstant().toEpochMilli(),
						file.path("size").asLong(), file.path("sha1").asText()));
			}
		}
		archives.sort(Comparator.comparingLong(ArtifactoryArchive::timestamp).thenComparing(ArtifactoryArchive::path));
		return archives;
	}

	/** Returns the answer of the server to the GET of the path (relative to the server URL), which must succeed. */
	private HttpResponse<InputStream> get(String path) throws RepositoryException {
		URI uri = URI.create(serverUrl + "/" + path);
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(uri).GET();
			if (authorization != null) {
				request.header("Authorization", authorization);
			}
			HttpResponse<InputStream> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
			if (response.statusCode() != 200) {
				response.body().close();
				throw new RepositoryException("Artifactory answered " + response.statusCode() + " for " + uri);
			}
			return response;
		} catch (IOException e) {
			throw new RepositoryException("Could not read " + uri + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RepositoryException("Interrupted while reading " + uri, e);
		}
	}

	/** Returns the contents of the files in the archive of the given revision by their paths. */
	private Map<String, byte[]> readArchive(CommitTreeRevision revision) throws RepositoryException {
		String archivePath = revision.getRevision();
		if (lastArchiveFiles != null && lastArchiveFiles.getFirst().equals(archivePath)) {
			return lastArchiveFiles.getSecond();
		}
		Map<String, byte[]> files = new HashMap<>();
		String pathPrefix = StringUtils.isEmpty(baseParameters.getPathSuffix()) ? ""
				: StringUtils.ensureEndsWith(baseParameters.getPathSuffix(), "/");
		try (InputStream content = get(repository + "/" + archivePath).body();
				ArchiveInputStream<?> archive = openArchive(archivePath, content)) {
			for (ArchiveEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry()) {
				String path = StringUtils.stripPrefix(entry.getName(), "./");
				if (!entry.isDirectory() && path.startsWith(pathPrefix)) {
					files.put(StringUtils.stripPrefix(path, pathPrefix), archive.readAllBytes());
				}
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not read the archive " + archivePath + ": " + e.getMessage(), e);
		}
		lastArchiveFiles = Pair.createPair(archivePath, files);
		return files;
	}

	/** Opens the archive with the given path and content, by the extension of its path. */
	private static ArchiveInputStream<?> openArchive(String path, InputStream content) throws IOException {
		if (path.endsWith(".tar.gz")) {
			return new TarArchiveInputStream(new GzipCompressorInputStream(content));
		}
		if (path.endsWith(".tar.bz2")) {
			return new TarArchiveInputStream(new BZip2CompressorInputStream(content));
		}
		return new ZipArchiveInputStream(content);
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision currentRevision, CommitTreeRevision previousRevision)
			throws RepositoryException {
		// Like all callers, the revision comes first and the one it is compared with (its ancestor) second.
		Map<String, byte[]> previousFiles = readArchive(previousRevision);
		Map<String, byte[]> currentFiles = readArchive(currentRevision);
		long timestamp;
		try {
			timestamp = archiveIndex.getArchive(currentRevision.getRevision()).timestamp();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		Pair<String, String> authorAndMessage = getAuthorAndCommitMessage(currentRevision, List.of(previousRevision));
		RepositoryChangeSet changeSet = new RepositoryChangeSet(currentRevision.getRevision(),
				currentRevision.getBranchName(), timestamp, authorAndMessage.getFirst(), authorAndMessage.getSecond(),
				getCodePatternSupport(), 0);
		currentFiles.forEach((path, content) -> {
			byte[] previousContent = previousFiles.get(path);
			if (previousContent == null) {
				changeSet.addChange(path, ERepositoryChangeType.ADD, null, null);
			} else if (!Arrays.equals(previousContent, content)) {
				changeSet.addChange(path, ERepositoryChangeType.EDIT, null, null);
			}
		});
		for (String path : previousFiles.keySet()) {
			if (!currentFiles.containsKey(path)) {
				changeSet.addChange(path, ERepositoryChangeType.DELETE, null, null);
			}
		}
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return new TreeSet<>(CollectionUtils.filter(readArchive(revision).keySet(), this::isIncluded));
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return readArchive(revision).get(path);
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision last, List<CommitTreeRevision> whole) {
		return Pair.createPair(MELNEVO_COMMIT_AUTHOR, "Archive " + last.getRevision() + " of " + repository);
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision last, List<CommitTreeRevision> whole) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		// Each commit holds the complete files of its archive, so any two commits can be compared.
		return true;
	}
}

package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Connection to the ABAP objects of the SAP system of an SAP connection. Each time at which objects were saved in the
 * system is a commit of the default branch, named by that time; at a commit, each object has its latest version
 * saved until then.
 */
public class AbapRepositoryConnection extends RepositoryConnectionBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The author of the commits. */
	private static final String SAP_COMMIT_AUTHOR = "SAP";

	/** The configuration ID of the SAP connection. */
	private final String configurationId;

	/** The SAP connection. */
	private final AbapSystemDescription description;

	/** The version times of the objects by their uniform path (read on first use). */
	private Map<String, TreeSet<Long>> versionsByPath;

	/** The sources read so far, by uniform path and version. */
	private final Map<Pair<String, Long>, byte[]> sources = new HashMap<>();

	/** Constructor. */
	public AbapRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters, String configurationId,
			AbapSystemDescription description) {
		super(baseParameters);
		this.configurationId = configurationId;
		this.description = description;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return "SAP connection " + configurationId + " (" + description.applicationServerHost + ")";
	}

	/** Returns the version times of the objects by their uniform path. */
	private Map<String, TreeSet<Long>> getVersions() throws RepositoryException {
		if (versionsByPath == null) {
			try {
				versionsByPath = AbapRepositoryUtil.readObjectVersions(configurationId, description);
			} catch (SapSystemCommunicationException e) {
				throw new RepositoryException(e.getMessage(), e);
			}
		}
		return versionsByPath;
	}

	/** Returns the version of the object that is current at the revision, or null if it did not exist yet. */
	private Long getVersion(String path, CommitTreeRevision revision) throws RepositoryException {
		TreeSet<Long> versions = getVersions().get(path);
		if (versions == null) {
			return null;
		}
		return versions.floor(Long.parseLong(revision.getRevision()));
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		TreeSet<Long> timestamps = new TreeSet<>();
		getVersions().values().forEach(timestamps::addAll);
		boolean performedActualWork = false;
		List<CommitTreeRevision> parents = List.of();
		for (long timestamp : timestamps) {
			CommitTreeRevision revision = new CommitTreeRevision(Long.toString(timestamp), getDefaultBranchName());
			if (commitTree.getNodeByRevision(revision) == null) {
				commitTree.addNode(revision, timestamp, parents, LOGGER::warn);
				performedActualWork = true;
			}
			parents = List.of(revision);
		}
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(performedActualWork)
				.build();
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision currentRevision, CommitTreeRevision previousRevision)
			throws RepositoryException {
		// Like all callers, the revision comes first and the one it is compared with (its ancestor) second.
		RepositoryChangeSet changeSet = new RepositoryChangeSet(currentRevision.getRevision(),
				currentRevision.getBranchName(), Long.parseLong(currentRevision.getRevision()), SAP_COMMIT_AUTHOR,
				getCommitMessage(currentRevision), getCodePatternSupport(), 0);
		for (String path : getVersions().keySet()) {
			Long current = getVersion(path, currentRevision);
			Long previous = getVersion(path, previousRevision);
			if (current != null && previous == null) {
				changeSet.addChange(path, ERepositoryChangeType.ADD, null, null);
			} else if (current != null && !current.equals(previous)) {
				changeSet.addChange(path, ERepositoryChangeType.EDIT, null, null);
			}
		}
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> paths = new TreeSet<>();
		for (String path : getVersions().keySet()) {
			if (getVersion(path, revision) != null && isIncluded(path)) {
				paths.add(path);
			}
		}
		return paths;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		Long version = getVersion(path, revision);
		if (version == null) {
			return null;
		}
		byte[] source = sources.get(Pair.createPair(path, version));
		if (source == null) {
			try {
				source = AbapRepositoryUtil.readObjectSource(configurationId, description, path, version)
						.getBytes(StandardCharsets.UTF_8);
			} catch (SapSystemCommunicationException e) {
				throw new RepositoryException(e.getMessage(), e);
			}
			sources.put(Pair.createPair(path, version), source);
		}
		return source;
	}

	/** Returns the message of the commit: the objects saved at its time. */
	private String getCommitMessage(CommitTreeRevision revision) throws RepositoryException {
		List<String> saved = new ArrayList<>();
		for (Map.Entry<String, TreeSet<Long>> entry : getVersions().entrySet()) {
			if (entry.getValue().contains(Long.parseLong(revision.getRevision()))) {
				saved.add(entry.getKey());
			}
		}
		return "Saved in SAP connection " + configurationId + ": " + String.join(", ", saved);
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision last, List<CommitTreeRevision> whole)
			throws RepositoryException {
		return Pair.createPair(SAP_COMMIT_AUTHOR, getCommitMessage(last));
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision last, List<CommitTreeRevision> whole) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		// Each commit names the version of every object, so any two commits can be compared.
		return true;
	}
}

/*
 * Read-only queries over the project's "external-architecture-uploads" branching layer, where each
 * commit holds an ArchitectureUploadInfo with uploaded uniform paths, deleted architectures and
 * the uploader's name. Every query goes through extractArchitectureCommitUploadInfo. It parses a
 * commit name into branch and timestamp, opens the layer's store at that point, and reads the
 * commit info from an ExternalArchitectureUploadIndex on it. The listing counts commits per
 * uploaded path. The per-architecture query keeps commits that uploaded or deleted the path and
 * tags them add/edit or delete. The single-commit query finds the newest upload commit at or
 * before a resolved commit.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service to query external architecture uploads. */
@Path("api/projects/{project}/external-uploads/architectures")
public class ArchitectureExternalUploadInfoService extends ApiBase {

	/** Returns all uploaded architectures together with the number of upload commits containing them. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all architectures with commit count", description = "Returns architecture uniform paths and the number of commits per architecture for the project.", tags = "Architecture")
	public List<ArchitectureWithCommitCount> getArchitectures(@PathParam("project") PublicProjectId projectId) throws StorageException {
		// Opens the same "external-architecture-uploads" branching layer as
		// openCommitLayeringBranchingLayer, but for the explicitly given project.
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		IBranchingLayer uploadBranchingLayer = projectStorageSystem.openBranchingLayer(
				"external-architecture-uploads", ExternalArchitectureUploadIndex.class);

		// Each commit adds one count for every uploaded path it lists; commits {a, b} and {a} give
		// a=2, b=1. Paths that appear only as deleted are not counted.
		Map<String, Long> uniformPathToCommitCount = extractArchitectureUploadInfoList(uploadBranchingLayer)
				.stream()
				.flatMap(upload -> upload.architectureUploadInfo.getUniformPaths().stream())
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

		// groupingBy collects into a map without a defined order, so the result is sorted by
		// uniform path to keep the response order stable.
		return uniformPathToCommitCount.entrySet()
				.stream()
				.map(entry -> new ArchitectureWithCommitCount(entry.getKey(), entry.getValue()))
				.sorted(Comparator.comparing(info -> info.uniformPath))
				.collect(Collectors.toList());
	}

	/** Returns all upload commits that added, edited or deleted the given architecture, newest first. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{architecture}/commits")
	@Operation(summary = "Get all architecture upload infos", description = "Returns architecture upload infos for the project.", tags = "Architecture")
	public List<CommitWithUserName> getArchitectureCommitUploadInfos(
			@PathParam("architecture") UniformPath architecture) throws StorageException {
		return extractArchitectureUploadInfoListForPath(architecture, openCommitLayeringBranchingLayer())
				.stream()
				.map(upload -> {
					// ADD_EDIT is the default, so a commit that lists the path among its deleted
					// architectures is tagged DELETE, even when it also lists the path as
					// uploaded.
					EUploadCommitType commitType = EUploadCommitType.ADD_EDIT;
					if (upload.architectureUploadInfo.getDeletedArchitectures().contains(architecture.toString())) {
						commitType = EUploadCommitType.DELETE;
					}
					return new CommitWithUserName(upload.commit, upload.architectureUploadInfo.getUsername(),
							commitType);
				})
				.sorted(Comparator.comparing(CommitWithUserName::getTimestamp).reversed())
				.collect(Collectors.toList());
	}

	/**
	 * Package-private and static so other classes in this package can apply the same filter to a
	 * layer they opened. Paths are compared as strings via architecture.toString().
	 */
	static List<ArchitectureCommitUploadInfo> extractArchitectureUploadInfoListForPath(UniformPath architecture,
																					   IBranchingLayer uploadBranchingLayer)
			throws StorageException {
		return CollectionUtils.filter(extractArchitectureUploadInfoList(uploadBranchingLayer),
				// Commits containing an architecture for the given path
				upload -> upload.architectureUploadInfo.getUniformPaths().contains(architecture.toString()) ||
						// Commits which deleted an architecture
						upload.architectureUploadInfo.getDeletedArchitectures().contains(architecture.toString()));
	}

	/** Returns the upload info of the newest architecture upload commit at or before the given commit. */
	@GET
	@Path("{commit}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture upload info", description = "Returns architecture upload info for the specified commit.", tags = "Architecture")
	public ArchitectureCommitUploadInfo getArchitectureCommitUploadInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @PathParam("commit") UnresolvedCommitDescriptor commit)
			throws StorageException {
		IBranchingLayer uploadBranchingLayer = openCommitLayeringBranchingLayer();

		// The result is null when the branch has no upload commit at or before the resolved
		// commit.
		return extractArchitectureUploadInfo(uploadBranchingLayer, resolve(commit));
	}

	private static ArchitectureCommitUploadInfo extractArchitectureUploadInfo(
			IBranchingLayer uploadBranchingLayer,
			CommitDescriptor artificialCommit) throws StorageException {
		// The lookup is by branch name and timestamp only, so the resolved commit need not be an
		// upload commit itself.
		BranchCommitInfo branchCommitInfo = uploadBranchingLayer.getNewestCommitBeforeOrAt(
				artificialCommit.getBranchName(),
				artificialCommit.getTimestamp());

		if (branchCommitInfo == null) {
			return null;
		}

		return extractArchitectureCommitUploadInfo(uploadBranchingLayer, branchCommitInfo.getCommitName());
	}

	/**
	 * Walks every commit in the store, across all branches. Each commit yields exactly one entry,
	 * in the order returned by getCommitInfos.
	 */
	private static List<ArchitectureCommitUploadInfo> extractArchitectureUploadInfoList(
			IBranchingLayer uploadBranchingLayer) throws StorageException {
		List<ArchitectureCommitUploadInfo> architectureUploadInfoList = new ArrayList<>();

		// Each commit opens its own store view, so the cost grows with the number of upload
		// commits. Every call of getArchitectures or getArchitectureCommitUploadInfos repeats this
		// walk.
		for (BranchCommitInfo branchCommitInfo : uploadBranchingLayer.getCommitInfos()) {
			architectureUploadInfoList.add(
					extractArchitectureCommitUploadInfo(uploadBranchingLayer, branchCommitInfo.getCommitName()));
		}

		return architectureUploadInfoList;
	}

	private IBranchingLayer openCommitLayeringBranchingLayer() throws StorageException {
		return openBranchingLayerInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}

	private static ArchitectureCommitUploadInfo extractArchitectureCommitUploadInfo(
			IBranchingLayer uploadBranchingLayer,
			byte[] commitName) throws StorageException {
		// The commit name is binary; the parsed pair holds the branch name first and the timestamp
		// second, and both later feed the store view and the returned descriptor.
		Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(
				commitName);

		// The upload info is read through a view of this commit, which writes its own info.
		IStore branchedView = uploadBranchingLayer.openStore(
				HistoryAccessOption.readTimestamp(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond()));

		ArchitectureUploadInfo commitInfo = new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();

		// Built from the same branch and timestamp as the store view, so the returned commit names
		// exactly the state the info was read from.
		CommitDescriptor commit = new CommitDescriptor(branchAndTimestamp.getFirst(),
				branchAndTimestamp.getSecond());
		return new ArchitectureCommitUploadInfo(commitInfo, commit);
	}

	/**
	 * Class holding the communication class {@link ArchitectureUploadInfo} and the
	 * {@link CommitDescriptor} together.
	 */
	@ExportToTypeScript
	public static class ArchitectureCommitUploadInfo {

		/**
		 * Both property names are used by the field annotations and by the creator parameters, so
		 * serialized and deserialized keys cannot drift apart.
		 */
		private static final String ARCHITECTURE_UPLOAD_INFO_PROPERTY = "architectureUploadInfo";
		private static final String COMMIT_PROPERTY = "commit";
		@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY)
		public final ArchitectureUploadInfo architectureUploadInfo;
		@JsonProperty(COMMIT_PROPERTY)
		public final CommitDescriptor commit;

		@JsonCreator
		public ArchitectureCommitUploadInfo(@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY) ArchitectureUploadInfo architectureUploadInfo,
											@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit) {
			this.architectureUploadInfo = architectureUploadInfo;
			this.commit = commit;
		}
	}

	/**
	 * Commit with a username as string.
	 */
	@ExportToTypeScript
	public static class CommitWithUserName {

		private static final String COMMIT_TYPE_PROPERTY = "commitType";

		@JsonProperty(COMMIT_TYPE_PROPERTY)
		private final EUploadCommitType commitType;

		@JsonProperty("branchName")
		private final String branchName;

		@JsonProperty("timestamp")
		private final long timestamp;

		@JsonProperty("userName")
		private final String userName;

		/**
		 * The descriptor is flattened into branchName and timestamp, so the JSON carries these as
		 * top-level fields beside userName and commitType.
		 */
		private CommitWithUserName(CommitDescriptor commit, String userName, EUploadCommitType commitType) {
			this.branchName = commit.getBranchName();
			this.timestamp = commit.getTimestamp();
			this.userName = userName;
			this.commitType = commitType;
		}

		/**
		 * Used as the sort key for the newest-first ordering of upload commits.
		 */
		public long getTimestamp() {
			return timestamp;
		}

	}

	/**
	 * A commit upload can be an added or edited architecture or the deletion of an architecture.
	 */
	@ExportToTypeScript
	public enum EUploadCommitType {
		/**
		 * ADD_EDIT covers any commit that lists the architecture as uploaded without deleting it;
		 * DELETE covers commits that list it among the deleted architectures.
		 */
		ADD_EDIT("add/edit"), DELETE("delete");

		private final String readableName;

		EUploadCommitType(String readableName) {
			this.readableName = readableName;
		}
	}

	/**
	 * Private, but returned by the public listing endpoint; Jackson writes it through the
	 * annotated fields.
	 */
	@ExportToTypeScript
	private static class ArchitectureWithCommitCount {

		@JsonProperty("uniformPath")
		private final String uniformPath;

		@JsonProperty("commitCount")
		private final long commitCount;

		private ArchitectureWithCommitCount(String uniformPath, long commitCount) {
			this.uniformPath = uniformPath;
			this.commitCount = commitCount;
		}
	}
}

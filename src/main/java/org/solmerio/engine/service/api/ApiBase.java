package org.solmerio.engine.service.api;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.message.MessageUtils;

/**
 * Base class for a JAX-RS annotated class.
 */
public abstract class ApiBase {

	/** Name of the parameter that takes the full path to the project. */
	public static final String PROJECT_PATH_PARAMETER = "project";

	/** Name of the timestamp query parameter */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/** Description for standard timestamp query parameter */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION = """
			This parameter can be used to pass a timestamp giving the time \
			(in milliseconds since 1970) for which the data should be provided. \
			This can optionally be prefixed by the name of the branch, followed by a colon.""";

	/** Injected by jersey */
	@Context
	protected IMelnevoServiceInfo serviceInfo;

	/** Returns the {@link IndexLayer}. */
	protected IndexLayer getIndexLayer() {
		return serviceInfo.getIndexLayer();
	}

	/** Returns the global storage system. */
	protected GlobalStorageSystem getGlobalStorageSystem() {
		return serviceInfo.getGlobalStorageSystem();
	}

	/** Returns the storage system of the project that is currently accessed in the URL. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return serviceInfo.getProjectStorageSystem();
	}

	/** Returns the storage system of the provided project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
		return serviceInfo.getProjectStorageSystem(project.getInternalId());
	}

	/** Returns the storage system of the provided project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(@NonNull IProjectId projectId)
			throws StorageException {
		return serviceInfo.getProjectStorageSystem(projectId);
	}

	/** Returns permissions for the current user and the current project. */
	protected ServicePermissions getPermissions() {
		return serviceInfo.getPermissions();
	}

	/** Returns the user for the current request. */
	protected User getUser() {
		return serviceInfo.getUser();
	}

	/**
	 * Opens an index in the current project. Ensures that the index can be accessed for iterating and for updating.
	 */
	protected <T extends IProjectIndex> T openProjectIndex(
			Class<T> indexClass, HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * Opens an index in the current project. Ensures that the index can be accessed for iterating and for updating.
	 */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(
			Class<T> indexClass, String indexName, HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/**
	 * Checks that a given index is present in the current project.
	 */
	protected boolean projectIndexExists(String indexName) {
		return getProjectStorageSystem().hasIndex(indexName);
	}

	/**
	 * Opens a global index. Ensures that the index can be accessed for iterating and for updating.
	 */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass)
			throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/**
	 * Opens a store in the current project. Ensures that the store can be accessed for iterating and for updating.
	 */
	protected IStore openStoreInProject(String name,
			Class<? extends IndexBase> indexClass) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		// The project storage system is passed both as the receiver and as the IStorageSystem
		// argument, so the store opens within the current project's storage.
		return storageSystem.openStoreChecked(name, indexClass, (IStorageSystem) storageSystem, true, null);
	}

	/**
	 * Opens a branching layer in the current project.
	 */
	protected IBranchingLayer openBranchingLayerInProject(String storeName, Class<? extends IndexBase> indexClass)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		return storageSystem.openBranchingLayer(storeName, indexClass);
	}

	/**
	 * Resolves an {@link UnresolvedCommitDescriptor} to a {@link CommitDescriptor}.
	 */
	public @NonNull CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// Passing a supplier defers opening the commit descriptor index until the resolver invokes
		// it.
		return UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
				() -> openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/**
	 * Creates a history access option from an {@link UnresolvedCommitDescriptor} or reads the default branch's head
	 * commit if the given commit descriptor is null.
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// A null descriptor means no commit was requested, so the head of the default branch is
		// read instead of failing.
		if (unresolvedCommitDescriptor == null) {
			return readDefaultBranchHead();
		}

		return IndexUtils.createReadHistoryAccessOption(
				resolve(unresolvedCommitDescriptor));
	}

	/**
	 * Creates a history access option from an {@link UnresolvedCommitDescriptor} or reads the default branch's head
	 * commit if the given commit descriptor is null for a project that is different from the currently accessed
	 * project.
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			IProjectId projectId) throws StorageException {
		if (unresolvedCommitDescriptor == null) {
			// This looks up the default branch of the given project, not the project addressed in
			// the URL.
			String defaultBranchName = getDefaultBranchName(getProjectStorageSystem(projectId));
			// Return most recent commit of default branch (if present) or unbranched most recent commit otherwise
			if (defaultBranchName != null) {
				return HistoryAccessOption.readHead(defaultBranchName);
			}
			return HistoryAccessOption.readHeadUnbranched();
		}

		// Resolution must go through the given project's commit index; calling resolve() here
		// would use the project from the URL instead.
		return IndexUtils.createReadHistoryAccessOption(
				UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
						() -> getProjectStorageSystem(projectId).openProjectIndex(CommitDescriptorIndex.class, null)));
	}

	/** Reads the head on the default branch. */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		// A missing default branch is not an error; reading falls back to the unbranched head.
		String defaultBranchName = getDefaultBranchName();
		// Return most recent commit of default branch (if present) or unbranched most recent commit otherwise
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}

	/** Returns the name of the default branch or null, if no default branch exists. */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/** Returns the name of the default branch or null, if no default branch exists. */
	protected String getDefaultBranchName(IProjectId projectId) throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem(projectId));
	}

	/** Returns the name of the default branch or null, if no default branch exists. */
	public static String getDefaultBranchName(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// The commit descriptor index is opened with a null index name and no explicit history
		// option.
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/**
	 * Parses a commit string as received from a url into a {@link CommitDescriptor}. Commit strings are expected to
	 * have the format '{@code branchName:timestamp}', where the branchname may optionally be omitted and the timestamp
	 * may be an actual timestamp or "{@code HEAD}" (in which case, {@code Long.MAX_VALUE} is returned).
	 */
	public CommitDescriptor parseCommit(String commitString) throws StorageException {
		return resolve(UnresolvedCommitDescriptorUtils.parseCommit(commitString));
	}

	/**
	 * Resolves the given commit to a {@link CommitDescriptor}. If the commits timestamp is {@code Long.MAX_VALUE} it is
	 * replaced with the given timestamp.
	 */
	protected CommitDescriptor resolveCommitWithFallbackTimestamp(UnresolvedCommitDescriptor commit,
			long fallbackTimestamp) throws StorageException {
		CommitDescriptor commitDescriptor = resolve(commit);
		// Long.MAX_VALUE marks a HEAD request, as produced by parseCommit; for example "main:HEAD"
		// with fallback 5000 becomes main at 5000, keeping the branch. Any other timestamp is
		// returned unchanged.
		if (commitDescriptor.getTimestamp() == Long.MAX_VALUE) {
			return new CommitDescriptor(commitDescriptor.getBranchName(), fallbackTimestamp);
		}
		return commitDescriptor;
	}

	/**
	 * Resolves the given commits to a {@link CommitDescriptor}.
	 */
	protected List<@NonNull CommitDescriptor> resolveCommits(List<UnresolvedCommitDescriptor> unresolvedCommits)
			throws StorageException {
		// The list is pre-sized and keeps the input order. The first failing resolution throws and
		// discards the partial result.
		List<CommitDescriptor> commitDescriptors = new ArrayList<>(unresolvedCommits.size());
		for (UnresolvedCommitDescriptor unresolvedCommit : unresolvedCommits) {
			commitDescriptors.add(resolve(unresolvedCommit));
		}
		return commitDescriptors;
	}

	/** Opens the {@link CommitDescriptorIndex} for the current project. */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Does the same as {@link UnresolvedCommitDescriptorUtils#resolveParent(CommitDescriptor, CommitDescriptorIndex)}.
	 */
	protected CommitDescriptor resolveParent(CommitDescriptor commit)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveParent(commit, openCommitDescriptorIndex());
	}

	/**
	 * Creates a {@link URI} for redirecting to the given location.
	 *
	 * @param location
	 *            the redirect location.
	 */
	protected static URI createRedirectUri(String location, String urlPrefix) {
		String redirectLocation = HttpRequestUtils.getRedirectLocation(location, urlPrefix);
		return URI.create(redirectLocation);
	}

	/** Creates a {@link URI} for a redirect to the given location. */
	protected URI createRedirectUri(String location) {
		// The URL prefix from the server configuration is applied so redirects stay under the
		// server's configured path.
		return createRedirectUri(location, serviceInfo.getServerConfiguration().getUrlPrefix());
	}

	/**
	 * Creates a {@link Response.ResponseBuilder} for redirecting to a given URI.
	 *
	 * @param location
	 *            the redirect location.
	 */
	protected Response.ResponseBuilder createRedirectResponseBuilder(String location) {
		// seeOther yields HTTP 303, so the client follows the redirect with a GET.
		return Response.seeOther(createRedirectUri(location));
	}

	/**
	 * Reads the contents of the given multi-part BodyPart using the charset of its media type. The part is read via a
	 * temporary file that is deleted afterwards.
	 */
	public static String readBodyPart(BodyPart content) throws IOException {
		// Jersey buffers the part into a temporary file; the finally block removes it whether
		// reading succeeds or throws.
		File file = content.getEntityAs(File.class);
		try {
			Charset encoding = MessageUtils.getCharset(content.getMediaType());
			// The size check runs before the file is read, so an oversized upload is rejected
			// without loading its content into memory. The file name is passed for the error
			// message.
			HttpRequestUtils.ensureWithinSizeLimits(file.length(),
					content.getContentDisposition().getFileName());
			return FileSystemUtils.readFile(file, encoding);
		} finally {
			// deleteOnExit is registered only as a fallback when the immediate delete fails, so
			// a failed delete does not leave the file behind.
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}
	}

	/**
	 * Reads the contents of the given multi-part BodyParts using the charset of their media types.
	 */
	public static List<BodyPartWrapper> readFormDataBodyParts(
			List<FormDataBodyPart> parts) throws IOException {
		List<BodyPartWrapper> result = new ArrayList<>();
		for (FormDataBodyPart part : parts) {
			// The cast assumes every part carries form-data disposition; any other disposition
			// type throws ClassCastException.
			FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
			// Each entry pairs the uploaded file name with its decoded content, in the order of
			// the given parts.
			result.add(new BodyPartWrapper(contentDisposition.getFileName(), readBodyPart(part)));
		}
		return result;
	}

	/**
	 * Filters the given parts that are part of a multi-part form upload, retaining only those that match the given form
	 * upload element name.
	 */
	public static List<FormDataBodyPart> filterBodyParts(FormDataMultiPart multiPart,
			String parameterName) {
		List<FormDataBodyPart> result = new ArrayList<>();
		// All parts are scanned, so a parameter sent several times yields several entries in their
		// original order. An empty list means no part had that name.
		for (BodyPart part : multiPart.getBodyParts()) {
			FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
			// Names are matched exactly and case-sensitively.
			if (contentDisposition.getName().equals(parameterName)) {
				result.add((FormDataBodyPart) part);
			}
		}
		return result;
	}

}

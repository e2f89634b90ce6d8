/*
 * Builds a file-download response for a uniform path from project indexes read at a given history
 * option. The binary element index is checked first, then the token element index. The first hit
 * goes through the subclass hook, is wrapped with a media type negotiated against the request's
 * Accept header, and is returned as a download named after the path's last segment. The result is
 * an empty Optional when neither index holds the path.
 */
package org.solmerio.engine.service.resource;

import jakarta.ws.rs.NotAcceptableException;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Download service to open the token element of a file. */
public abstract class SourceCodeDownloadServiceBase extends ApiBase {

	/**
	 * JAX-RS injects the current request here. It is read only when negotiating the media type.
	 */
	@Context
	private ContainerRequestContext requestContext;

	/**
	 * Get the code for a uniform path.
	 */
	protected Optional<Response> doGetCode(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// An architecture path is rewritten to a plain uniform path without its prefix. The index
		// lookups and the download file name all use the converted path.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = UniformPathCompatibilityUtil
					.convert(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath.toString()));
		}

		Optional<Entity<?>> entity = getEntity(uniformPath, historyOption);
		if (entity.isEmpty()) {
			return Optional.empty();
		}
		// The file name is the last segment of the possibly converted path.
		String downloadedFileName = uniformPath.getLastSegment();

		return Optional.of(ResponseUtils.getFileDownloadResponse(entity.get().getEntity(), entity.get().getMediaType(),
				downloadedFileName));
	}

	private Optional<Entity<?>> getEntity(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// Binary content takes precedence, so a path present in both indexes is served as binary.
		byte[] binaryElement = getBinaryElement(uniformPath, historyOption);
		if (binaryElement != null) {
			byte[] entity = processBinaryElement(binaryElement);
			// Binary data is offered only as an octet stream, so a request that accepts only plain
			// text gets a NotAcceptableException.
			List<MediaType> possibleMediaTypes = List.of(MediaType.APPLICATION_OCTET_STREAM_TYPE);
			return Optional.of(Entity.entity(entity,
					getMatchingMediaTypeOrFailWithNotAcceptable(uniformPath, possibleMediaTypes)));
		}
		TokenElementInfo tokenElement = getTokenElement(uniformPath, historyOption);
		if (tokenElement != null) {
			String responseText = processTokenElement(tokenElement);
			// Text can be served either as plain text or as an octet stream. ResponseUtils picks
			// between them using the request's acceptable types.
			List<MediaType> possibleMediaTypes = List.of(MediaType.TEXT_PLAIN_TYPE,
					MediaType.APPLICATION_OCTET_STREAM_TYPE);
			return Optional.of(Entity.entity(responseText,
					getMatchingMediaTypeOrFailWithNotAcceptable(uniformPath, possibleMediaTypes)));
		}
		return Optional.empty();
	}

	private MediaType getMatchingMediaTypeOrFailWithNotAcceptable(UniformPath uniformPath,
			List<MediaType> possibleMediaTypes) {
		// The supplier builds the exception only when no offered type matches the request's
		// acceptable types.
		return ResponseUtils.getBestMatchingType(requestContext.getAcceptableMediaTypes(), possibleMediaTypes)
				.orElseThrow(() -> mediaTypeNotAcceptableException(uniformPath, possibleMediaTypes));
	}

	private static NotAcceptableException mediaTypeNotAcceptableException(UniformPath uniformPath,
			List<MediaType> possibleMediaTypes) {
		return new NotAcceptableException(
				String.format("File \"%s\" can only be provided with media types: %s", uniformPath,
						possibleMediaTypes));
	}

	private byte[] getBinaryElement(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyOption);
		return binaryElementIndex.getValue(uniformPath);
	}

	private TokenElementInfo getTokenElement(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// The token index is opened through ResourceServiceUtils from the path, while the binary
		// index is opened directly by class.
		TokenElementIndex tokenElementIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyOption,
				getProjectStorageSystem());
		return tokenElementIndex.getValue(uniformPath);
	}

	/**
	 * Processes the token element before it can be returned depending on the
	 * subclass.
	 */
	protected abstract String processTokenElement(TokenElementInfo tokenElement);

	/**
	 * Processes the binary element before it can be returned depending on the
	 * subclass.
	 */
	protected abstract byte[] processBinaryElement(byte[] binaryResult);
}

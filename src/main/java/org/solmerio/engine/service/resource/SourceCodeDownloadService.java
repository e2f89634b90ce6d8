/*
 * Exposes file downloads at a path that captures the whole remaining URL as the uniform path. It
 * hands text and binary content to the base class's download flow without changing either.
 */
package org.solmerio.engine.service.resource;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This service allows downloading the contents of a file.
 */
@Path("api/projects/{project}/source-code-download/{uniformPath: .*}")
public class SourceCodeDownloadService extends SourceCodeDownloadServiceBase implements ISourceCodeDownloadServiceApi {

	@Override
	public Response getCode(UniformPath uniformPath, UnresolvedCommitDescriptor commit, boolean expectFileUnknown)
			throws NotFoundException, StorageException {
		Optional<Response> responseOptional = doGetCode(uniformPath, determineHistoryOption(commit));
		// A missing file is a 404 unless the caller set expectFileUnknown. In that case the method
		// returns null, which JAX-RS answers with 204 No Content.
		if (!expectFileUnknown && responseOptional.isEmpty()) {
			throw new NotFoundException("No code found for uniform path: " + uniformPath);
		}
		if (responseOptional.isEmpty()) {
			return null;
		}
		return responseOptional.get();
	}

	@Override
	protected String processTokenElement(TokenElementInfo tokenElement) {
		// Token content is passed on as its plain text, with no further processing.
		return tokenElement.getText();
	}

	@Override
	protected byte[] processBinaryElement(byte[] binaryResult) {
		// Binary content is returned as the same array, unchanged.
		return binaryResult;
	}
}

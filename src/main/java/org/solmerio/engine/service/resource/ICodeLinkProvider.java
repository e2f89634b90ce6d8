package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Adds links (e.g. from a use of a name to its declaration) to the formatted tokens of an element shown by the
 * 'content' endpoint. Providers are registered through
 * {@link TokenElementServiceUtils#registerCodeLinkProviderFactory}; a fresh instance serves each request.
 */
public interface ICodeLinkProvider {

	/** Registers the links this provider finds in the given element. */
	void registerLinks(FormattedTokenElementInfo info, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException;
}

/*
 * Joins the E-Tag fragments of a fixed, non-empty list of delegate contributors into one fragment.
 * The constructor copies the given delegates into an unmodifiable list, so later changes to the
 * caller's collection do not alter the result. generateETagFragment then asks each delegate in
 * list order and joins their outputs with a pipe.
 */
package org.solmerio.engine.service.api.cache.etag.contributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * {@link IETagContributor} that combines the contributions of multiple other {@link IETagContributor}s.
 */
public abstract class CombiningContributor implements IETagContributor {

	/** The {@link IETagContributor}s which serve as delegates. */
	private final UnmodifiableList<IETagContributor> delegateContributors;

	/** Constructor. */
	protected CombiningContributor(Collection<? extends IETagContributor> delegateContributors) {
		CCSMAssert.isNotNull(delegateContributors,
				() -> String.format("Expected \"%s\" to be not null", "delegateContributors"));
		// An empty delegate list is rejected, so a combined fragment always comes from at least
		// one delegate.
		if (delegateContributors.isEmpty()) {
			throw new IllegalArgumentException("delegateContributors must not be empty");
		}

		// ensure that delegates do not change
		this.delegateContributors = CollectionUtils.asUnmodifiable(new ArrayList<>(delegateContributors));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String generateETagFragment(ContainerRequestContext requestContext,
											 IMelnevoServiceInfo serviceInfo) throws Exception {
		List<String> etagFragments = new ArrayList<>(delegateContributors.size());

		for (IETagContributor delegateContributor : delegateContributors) {
			// An exception from any delegate propagates unchanged and aborts the whole fragment.
			etagFragments.add(delegateContributor.generateETagFragment(requestContext, serviceInfo));
		}

		// Example: fragments "a", "" and "c" give "a||c"; empty fragments keep their slot.
		return String.join("|", etagFragments);
	}

}

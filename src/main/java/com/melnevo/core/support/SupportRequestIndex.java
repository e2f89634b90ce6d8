package com.melnevo.core.support;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Global index holding the pending support request of each user (keyed by user name) until the user downloads it.
 */
@Index(name = SupportRequestIndex.INDEX_NAME, valueClasses = SupportRequestIndex.SupportRequestData.class)
public class SupportRequestIndex extends SerializationBasedValueIndex<SupportRequestIndex.SupportRequestData>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "support-requests";

	/** Constructor. */
	public SupportRequestIndex(IStore store) {
		super(store);
	}

	/** The data a user entered for a support request. */
	@ExportToTypeScript
	public static class SupportRequestData implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The description of the problem. */
		@JsonProperty("problemDescription")
		public String problemDescription;

		/** The user agent of the browser the request was made with. */
		@JsonProperty("userAgent")
		public String userAgent;
	}
}

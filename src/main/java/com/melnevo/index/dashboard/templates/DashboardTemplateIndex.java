/*
 * Stores dashboard templates in a global index as JSON text turned into bytes: valueToBytes
 * serializes a template with JsonUtils, and bytesToValue turns the bytes back into text and reads
 * it as a DashboardTemplateDescriptor.
 */
package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Global index of the dashboard templates, keyed by their qualified names, stored as JSON. */
@Index(name = DashboardTemplateIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardTemplateIndex extends ValueIndexBase<DashboardTemplateDescriptor> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "dashboard-templates";

	/** Constructor. */
	public DashboardTemplateIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToBytes(DashboardTemplateDescriptor value) {
		return StringUtils.stringToBytes(JsonUtils.serializeToJSON(value));
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardTemplateDescriptor bytesToValue(byte[] bytes) throws StorageException {
		try {
			// The stored JSON is always read back as the base template type, whatever subclass was
			// written.
			return JsonUtils.deserializeFromJson(StringUtils.bytesToString(bytes), DashboardTemplateDescriptor.class);
		} catch (JsonSerializationException e) {
			// Wrapping the JSON error keeps bytesToValue within the StorageException that its
			// signature declares, so callers only handle storage failures.
			throw new StorageException(e);
		}
	}
}

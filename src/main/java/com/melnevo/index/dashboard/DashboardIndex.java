package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Global index of the dashboards, keyed by their qualified names, stored as JSON. */
@Index(name = DashboardIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardIndex extends ValueIndexBase<DashboardDescriptor> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "dashboards";

	/** Constructor. */
	public DashboardIndex(IStore store) {
		super(store);
	}

	/** Returns the dashboard with the given qualified name or <code>null</code>. */
	public DashboardDescriptor getDashboard(String qualifiedName) throws StorageException {
		return getValue(qualifiedName);
	}

	/** Returns the dashboards with the given names; missing ones are <code>null</code>. */
	public List<DashboardDescriptor> getDashboards(Collection<String> qualifiedNames) throws StorageException {
		return getValues(new ArrayList<>(qualifiedNames));
	}

	/** Returns all dashboards with their qualified names. */
	public PairList<String, DashboardDescriptor> getAllDashboards() throws StorageException {
		return getAllEntries();
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToBytes(DashboardDescriptor value) {
		return StringUtils.stringToBytes(JsonUtils.serializeToJSON(value));
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardDescriptor bytesToValue(byte[] bytes) throws StorageException {
		try {
			return JsonUtils.deserializeFromJson(StringUtils.bytesToString(bytes), DashboardDescriptor.class);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}
}

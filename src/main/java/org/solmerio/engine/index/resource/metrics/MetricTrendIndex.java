/*
 * Persists metric trends as Object arrays encoded to bytes, in an index whose concrete instance
 * name is assigned at runtime through setName. The two conversion methods form a matched pair:
 * valueToBytes writes the array with MetricsSerializationUtils.writeObjectArray (the length, then
 * each element), and bytesToValue reads it back with readObjectArray. A change to one format must
 * be mirrored in the other.
 */
package org.solmerio.engine.index.resource.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index for storing metric trends. Trends are stored as the byte[]
 * representation of an Object[].
 */
@Index(name = "(dynamic)", options = {
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { byte[].class })
public class MetricTrendIndex extends TrendIndexBase<Object[]> implements IProjectIndexWithDynamicName {

	/** Name of this index. */
	public static final String INDEX_NAME = "metric-trend";

	// Null until setName is called, and getName returns it unchanged.
	private String indexInstanceName;

	/** Constructor. */
	public MetricTrendIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	@Override
	protected Object[] bytesToValue(byte[] value) throws StorageException {
		// IOExceptions, for example from bytes that end before the declared array length is read,
		// are wrapped into StorageException.
		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(value))) {
			return MetricsSerializationUtils.readObjectArray(dis);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected byte[] valueToBytes(Object[] value) throws StorageException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos)) {

			MetricsSerializationUtils.writeObjectArray(value, dos);

			// Makes sure every written byte has reached bos before toByteArray, because
			// try-with-resources closes the streams only after the return value is computed.
			dos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}

package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index of {@link MetricThresholdConfiguration}s. */
@Index(name = MetricThresholdConfigurationIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class MetricThresholdConfigurationIndex
		extends LastChangeTrackingValueIndexBase<MetricThresholdConfiguration> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "metric-threshold-configurations";

	/** Constructor. */
	public MetricThresholdConfigurationIndex(IStore store) {
		super(store);
	}

	/**
	 * This method behaves like
	 * {@link #getConfigurationWithoutLoadingBaseConfiguration(String)}. You might
	 * want to use {@link #getConfigurationAndLoadBaseConfiguration(String)} instead
	 * if the base configuration is needed.
	 */
	@Deprecated
	@Override
	public MetricThresholdConfiguration getValue(String thresholdConfigurationName) throws StorageException {
		// Kept only as an override that callers are steered away from. It does the same as
		// getConfigurationWithoutLoadingBaseConfiguration.
		return super.getValue(thresholdConfigurationName);
	}

	/**
	 * Gets the {@link MetricThresholdConfiguration} without loading its base
	 * configuration.
	 */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(
			String thresholdConfigurationName) throws StorageException {
		return super.getValue(thresholdConfigurationName);
	}

	/**
	 * Gets the {@link MetricThresholdConfiguration} and loads its base
	 * configuration if it is set. Just be aware that loading a config with this
	 * method is (possibly) a lot slower than the alternative
	 * {@link #getConfigurationWithoutLoadingBaseConfiguration(String)}.
	 */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String thresholdConfigurationName)
			throws StorageException {
		// A missing name yields null, which is returned without any loading attempt.
		MetricThresholdConfiguration configuration = super.getValue(thresholdConfigurationName);
		if (configuration != null) {
			loadBaseConfigurations(configuration);
		}
		return configuration;
	}

	/**
	 * Loads the chain of base configuration(s) for the provided
	 * {@link MetricThresholdConfiguration}. If any base configuration(s) are not
	 * present in the index, a {@link StorageException} will be thrown.
	 */
	public void loadBaseConfigurations(MetricThresholdConfiguration configuration) throws StorageException {
		MetricThresholdConfiguration currentConfiguration = configuration;
		// Stops when there is no base, or when the base is already attached. Calling this again on
		// an already linked chain therefore fetches nothing.
		while (currentConfiguration.hasBaseConfiguration() && currentConfiguration.getBaseConfiguration().isEmpty()) {
			// Fetched without its own chain, because the loop walks that chain itself on the next
			// pass.
			MetricThresholdConfiguration baseConfiguration = getConfigurationWithoutLoadingBaseConfiguration(
					currentConfiguration.getBaseConfigurationName());

			// Links made on earlier passes stay set when this throws, so the chain is left
			// attached only up to the missing base.
			if (baseConfiguration == null) {
				throw new StorageException(
						"Base configuration (" + currentConfiguration.getBaseConfigurationName() + ") of "
								+ currentConfiguration.getName() + " does not exist.");
			}
			currentConfiguration.setBaseConfiguration(baseConfiguration);
			// Moves one step down so the base's own base is resolved next.
			currentConfiguration = baseConfiguration;
		}
	}

	/** Returns a hash for the content of this index. */
	public static String createContentHash(IStorageInfo storageInfo) throws StorageException {
		// Whenever something is changed in this index, the last-change-timestamp is
		// updated. To get a content hash, we can therefore simply use this timestamp.
		return String.valueOf(storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class).getLastChangeTimestamp().orElse(-1L));
	}
}

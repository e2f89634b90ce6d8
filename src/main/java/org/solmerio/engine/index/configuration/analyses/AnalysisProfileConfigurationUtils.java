package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Util class for retrieving individual quality indicators from a analysis
 * profile index.
 */
public final class AnalysisProfileConfigurationUtils {

	/**
	 * {@link UnmodifiableList} of all the qualityIndicators for the provided
	 * profileName.
	 *
	 * @param indexLayer
	 *            the indexLayer.
	 * @param analysisProfileName
	 *            name of the analysis profile.
	 * @return {@link UnmodifiableList} of all quality indicators for the profile
	 *         specified with {@code analysisProfileName}.
	 */
	public static UnmodifiableList<QualityIndicator> getConfiguredQualityIndicators(IndexLayer indexLayer,
			String analysisProfileName) throws StorageException {

		AnalysisProfileIndex profileIndex = indexLayer.openAnalysisProfileIndex();

		AnalysisProfile profile = profileIndex.getProfile(analysisProfileName);
		// An unknown profile name is reported as StorageException, the same type as a real storage
		// failure, rather than as an empty list.
		if (profile == null) {
			throw new StorageException(String.format("Analysis Profile [%s] does not exist.", analysisProfileName));
		}

		// The profile's list is returned as is, without copying.
		return profile.getQualityIndicators();
	}

}

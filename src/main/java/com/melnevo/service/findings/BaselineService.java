/*
 * Exposes the project's baselines, stored in the BaselineIndex and keyed by baseline name, for
 * listing, reading, creating, renaming and deleting.
 */
package com.melnevo.service.findings;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Service for managing the baselines of a project.
 */
@Path("api/projects/{project}/baselines")
public class BaselineService extends ApiBase implements IBaselineServiceApi {

	/** {@inheritDoc} */
	@Override
	public List<BaselineInfo> getAllBaselines() throws StorageException {
		// Returns only the stored BaselineInfo values, without their keys.
		return getIndex().getAllEntries().extractSecondList();
	}

	/** {@inheritDoc} */
	@Override
	public BaselineInfo getBaseline(String baseline) throws StorageException {
		BaselineInfo element = getIndex().getValue(baseline);
		if (element == null) {
			throw new NotFoundException("Baseline '" + baseline + "' doesn't exist.");
		}
		return element;
	}

	/** {@inheritDoc} */
	@Override
	public void createOrUpdateBaseline(String baseline, String oldBaselineName, BaselineInfo newBaselineInfo)
			throws StorageException {
		// The name check ignores case, so a path name of v1 accepts an entity named V1, and the
		// entry is stored under the path's spelling.
		if (!baseline.equalsIgnoreCase(newBaselineInfo.getName())) {
			throw new BadRequestException("Baseline given in path and entity must match!");
		}

		// A rename deletes the old entry first; since deleteBaseline throws NotFoundException for
		// an unknown name, renaming from a missing baseline fails before anything is written. This
		// comparison is case-sensitive.
		if (oldBaselineName != null && !baseline.equals(oldBaselineName)) {
			// handle rename
			deleteBaseline(oldBaselineName);
		}
		getIndex().setValue(baseline, newBaselineInfo);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBaseline(String baseline) throws StorageException {
		// Checked first so that an unknown name is reported as 404.
		BaselineInfo currentBaseline = getIndex().getValue(baseline);
		if (currentBaseline == null) {
			throw new NotFoundException("Element doesn't exist: " + baseline);
		}

		// Removal uses the key from the path, under which the entry is stored.
		getIndex().removeValue(baseline);
	}

	/** Returns the baseline index. */
	private BaselineIndex getIndex() throws StorageException {
		return openProjectIndex(BaselineIndex.class, null);
	}

}

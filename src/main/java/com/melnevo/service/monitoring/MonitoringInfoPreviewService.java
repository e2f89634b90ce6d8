package com.melnevo.service.monitoring;

import com.melnevo.index.monitoring.MonitoringDataUploadTrigger;

import jakarta.ws.rs.Path;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/** A web interface to preview the data we would send to our monitoring backend */
@Path("api/monitoring-info")
public class MonitoringInfoPreviewService extends ApiBase implements MonitoringInfoPreviewServiceApi {

	/**
	 * Returns the same JSON the upload trigger builds, only pretty-printed; a formatting failure
	 * never fails the request.
	 */
	@Override
	public String getMonitoringPreview() throws StorageException {
		String plainJson = MonitoringDataUploadTrigger.buildMonitoringInfoJson(getIndexLayer());
		try {
			// Formatting is cosmetic only, so on failure the unformatted JSON is still a valid
			// answer.
			return JsonUtils.prettyPrintJSON(plainJson);
		} catch (SolmeRioException e) {
			// Fall back to the unformatted JSON
			return plainJson;
		}
	}

}

package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.service.admin.AdminServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/** Fixes inconsistencies in the project option index caused by changing the project ID after options have been stored */
@Path("api/projects/{project}/options/repair")
public class ProjectOptionRepairService extends AdminServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The category under which the project options of the project are stored. */
	private static final String PROJECT_OPTION_CATEGORY = "<p>";

	/** Returns a page providing an HTML form to run the project option repair operation */
	@GET
	@Operation(summary = "Repair project options", description = "Provides an UI to run the project option repair operation. This should only be used for debugging and recovery operations.", tags = {
			"Project", "Debugging" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Produces(MediaType.TEXT_HTML)
	public String getProjectOptionRepairPage() {
		return buildHttpFormPage();
	}

	/**
	 * Rewrites every option key whose prefix (e.g. an earlier project ID) differs from the project
	 * option category so that it uses the category. An option already stored under the category with
	 * the same name is overwritten. Keys already using the category are left as they are.
	 */
	@POST
	@Operation(summary = "Repair project options", description = "Restores project options that are orphaned after changing the project ID in the project configuration. This will overwrite current options with old ones, so has to be used with caution.", tags = { "Project",
			"Debugging" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void repairProjectOptions() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		List<String> keys = projectOptionIndex.getAllKeys();
		PairList<String, IOption> values = new PairList<>();

		LOGGER.warn("Processing keys: " + keys);
		List<String> keysToDelete = new ArrayList<>();
		for (String key : keys) {
			// Splits at the first colon only, so option names may contain colons: "abc:x:y" gives
			// ID "abc" and name "x:y". A key without any colon is logged and skipped, never
			// deleted.
			int separatorIndex = key.indexOf(":");
			if (separatorIndex == -1) {
				LOGGER.error("Unexpected key format: " + key + ". Entry ignored.");
				continue;
			}

			String category = key.substring(0, separatorIndex);
			String optionName = key.substring(separatorIndex + 1);

			// Current options are stored under the project option category, see ProjectOptionService.
			if (!PROJECT_OPTION_CATEGORY.equals(category)) {
				keysToDelete.add(key);
				values.add(PROJECT_OPTION_CATEGORY + ":" + optionName, projectOptionIndex.getValue(key));
			}
		}

		// New keys are written before the old ones are removed. A failure in between leaves
		// duplicates rather than losing options.
		projectOptionIndex.setValues(values);
		projectOptionIndex.removeValues(keysToDelete);
	}
}

/*
 * Legacy multipart endpoint that starts a backup export. It turns the form fields into a
 * BackupExportParameters object and passes it to the BackupExportService resource taken from the
 * JAX-RS resource context. The result is wrapped by LegacyApiUtils.plainText. The checkbox parser
 * is package-visible, and the legacy import endpoint reuses it for its flags.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.service.admin.backup.BackupExportParameters;
import com.melnevo.service.admin.backup.BackupExportService;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Hidden
@LegacyApi
@Path("export-backup")
public class LegacyBackupExportService extends ApiBase {

	/**
	 * Injected by the JAX-RS runtime and used to obtain the export service instance along with its
	 * own injections.
	 */
	@Context
	ResourceContext context;

	/**
	 * Form field names; the import endpoint declares the same "backup-path" name separately.
	 */
	private static final String INCLUDE_GLOBAL_PARAMETER = "backup-global";
	private static final String INCLUDE_PROJECT_PARAMETER_PREFIX = "include-project-";
	private static final String BACKUP_PATH_PARAMETER = "backup-path";

	/**
	 * Creates a back up.
	 */
	@POST
	@RequiresNoPermission
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response createBackup(FormDataMultiPart body) throws StorageException {
		// The export service is looked up through the ResourceContext rather than constructed with
		// new, so the container creates and injects it.
		return LegacyApiUtils.plainText(
				context.getResource(BackupExportService.class).createBackup(parseParameters(body)));
	}

	private static BackupExportParameters parseParameters(FormDataMultiPart body) {
		BackupExportParameters result = new BackupExportParameters();

		// A missing field yields false, as does any value other than "on" or "true", ignoring
		// case.
		boolean includeGlobalData = getCheckboxParameter(body.getField(INCLUDE_GLOBAL_PARAMETER));
		result.setIncludeGlobalData(includeGlobalData);

		// An absent backup-path field becomes the empty string rather than null.
		String backupPath = Optional.ofNullable(body.getField(BACKUP_PATH_PARAMETER))
				.map(FormDataBodyPart::getValue).orElse("");
		result.setBackupPath(backupPath);

		// Only the field name selects a project, not its value. For example, a field
		// "include-project-foo" adds project id "foo" even if its value is "false". Duplicates
		// collapse in the set, and a form with no such fields gives an empty set.
		Set<PublicProjectId> projects = body.getFields().keySet().stream()
				.filter(parameterName -> parameterName.startsWith(INCLUDE_PROJECT_PARAMETER_PREFIX))
				.map(parameterName -> parameterName.substring(INCLUDE_PROJECT_PARAMETER_PREFIX.length()))
				.map(PublicProjectId::new).collect(Collectors.toSet());
		result.setIncludedProjects(projects);

		// Git labeling info and pending external upload sessions are always included, because the
		// form has no field to turn them off.
		result.setIncludeGitLabelingInfo(true);
		result.setIncludePendingExternalUploadSessions(true);

		return result;
	}

	/**
	 * Returns whether the given parameter has been set.
	 */
	static boolean getCheckboxParameter(FormDataBodyPart bodyPart) {
		// An absent form part counts as unchecked.
		return bodyPart != null && isCheckboxParameterSet(bodyPart.getValue());
	}

	/**
	 * Returns whether the given value has been set.
	 */
	private static boolean isCheckboxParameterSet(String value) {
		if (value == null) {
			return false;
		}
		// Accepts the HTML checkbox default "on" and "true", both ignoring case. For example, "ON"
		// and "True" give true, while "1" or "yes" give false.
		return "on".equalsIgnoreCase(value) || Boolean.parseBoolean(value);
	}

}

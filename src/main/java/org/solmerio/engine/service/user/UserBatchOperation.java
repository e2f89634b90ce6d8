package org.solmerio.engine.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This class describes the changes that should be made to the users.
 */
@ExportToTypeScript
public class UserBatchOperation {

	/** Users that should be deleted */
	@JsonProperty("usersToDelete")
	public final List<String> usersToDelete;

	/**
	 * Jackson creator. The list is stored as given and is null if the JSON omits it.
	 */
	@JsonCreator
	public UserBatchOperation(@JsonProperty("usersToDelete") List<String> usersToDelete) {
		this.usersToDelete = usersToDelete;
	}

}

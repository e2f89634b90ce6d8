package com.melnevo.core.authenticate.crowd;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Stand-in, not the real directory connection: the users and groups of a Crowd directory server, which is a sign-in
 * service that is not rebuilt here. Each server is one entry of this multi option (its selector is the server name);
 * the import and synchronization of {@link CrowdAuthenticationToolProvider} read the users and groups from it.
 */
@Option(id = CrowdDirectoryOption.OPTION_ID, name = "Crowd directory (stand-in)", multiOption = true, type = EOptionType.SERVER, category = EOptionCategory.AUTH)
public class CrowdDirectoryOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = "crowd.directory";

	/**
	 * The users of the directory, one a line: name, first name, last name, e-mail address and optionally the person ID
	 * (DSID), comma-separated.
	 */
	@JsonProperty("users")
	@OptionFieldDescription(name = "Users", description = "One user a line: name, first name, last name, e-mail address[, person ID] (comma-separated).")
	public String users = "";

	/** The groups of the directory, one a line: the group name, a colon and the comma-separated member names. */
	@JsonProperty("groups")
	@OptionFieldDescription(name = "Groups", description = "One group a line: name: member, member, ...")
	public String groups = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration config) {
		List<DirectoryUser> knownUsers = getUsers();
		for (Map.Entry<String, List<String>> group : getGroups().entrySet()) {
			for (String member : group.getValue()) {
				if (knownUsers.stream().noneMatch(user -> user.name.equalsIgnoreCase(member))) {
					return "Group " + group.getKey() + " has the unknown member " + member + ".";
				}
			}
		}
		return null;
	}

	/** Returns the users of the directory. */
	public List<DirectoryUser> getUsers() {
		List<DirectoryUser> result = new ArrayList<>();
		for (String line : users.split("\\R")) {
			if (!line.isBlank()) {
				String[] fields = (line + ",,,,").split(",", -1);
				result.add(new DirectoryUser(fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim(),
						fields[4].trim()));
			}
		}
		return result;
	}

	/** Returns the member names of each group of the directory. */
	public Map<String, List<String>> getGroups() {
		Map<String, List<String>> result = new LinkedHashMap<>();
		for (String line : groups.split("\\R")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				List<String> members = new ArrayList<>();
				for (String member : line.substring(colon + 1).split(",")) {
					if (!member.isBlank()) {
						members.add(member.trim());
					}
				}
				result.put(line.substring(0, colon).trim(), members);
			}
		}
		return result;
	}

	/** A user of the directory; its person ID is empty if it has none. */
	public record DirectoryUser(String name, String firstName, String lastName, String emailAddress, String personId) {
	}
}

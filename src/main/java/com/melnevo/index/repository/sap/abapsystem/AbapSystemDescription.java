package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The connection to an SAP ABAP system, a server multi-option whose selector is
 * the identifier of the connection (its configuration ID). ABAP connectors and
 * the SAP services name the connection by that ID.
 */
@Option(id = AbapSystemDescription.OPTION_ID, name = "SAP ABAP System", multiOption = true, type = EOptionType.SERVER, category = EOptionCategory.SAP)
public class AbapSystemDescription implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = "sap.abap.system";

	/** The system ID (SID) of the SAP system. */
	@JsonProperty("sapSystemId")
	@OptionFieldDescription(name = "System ID", description = "The system ID (SID) of the SAP system, e.g. NPL.")
	public String sapSystemId = "";

	/** The host of the application server. */
	@JsonProperty("applicationServerHost")
	@OptionFieldDescription(name = "Application server host", description = "The host of the ABAP application server, optionally with its HTTP port (host:port); without, the port is 80 followed by the system number.")
	public String applicationServerHost = "";

	/** The system number of the application server. */
	@JsonProperty("systemNumber")
	@OptionFieldDescription(name = "System number", description = "The two-digit system number of the application server.")
	public String systemNumber = "00";

	/** The client to log on to. */
	@JsonProperty("client")
	@OptionFieldDescription(name = "Client", description = "The three-digit client to log on to.")
	public String client = "";

	/** The user to log on with. */
	@JsonProperty("user")
	@OptionFieldDescription(name = "User", description = "The SAP user used for the connection.")
	public String user = "";

	/** The password of the user. */
	@JsonProperty("password")
	@OptionFieldDescription(name = "Password", description = "The password of the SAP user.")
	public String password = "";

	/** Comma-separated namespaces of which test-wise coverage is recorded; all if empty. */
	@JsonProperty("includedNamespaces")
	@OptionFieldDescription(name = "Coverage namespaces", description = "Comma-separated namespaces of which test-wise coverage is recorded, e.g. Z*, /NS/. All if empty.")
	public String includedNamespaces = "";

	/** Comma-separated namespaces of which no test-wise coverage is recorded. */
	@JsonProperty("excludedNamespaces")
	@OptionFieldDescription(name = "Excluded coverage namespaces", description = "Comma-separated namespaces of which no test-wise coverage is recorded.")
	public String excludedNamespaces = "";

	@Override
	public String validate(IStorageInfo indexStorageInfo, InstanceConfiguration config) {
		if (StringUtils.isEmpty(applicationServerHost) || StringUtils.isEmpty(client)) {
			return "Application server host and client must be set.";
		}
		return null;
	}

	/** Returns the namespaces of which test-wise coverage is recorded (all if empty). */
	public List<String> getIncludedNamespaces() {
		return splitNamespaces(includedNamespaces);
	}

	/** Returns the namespaces of which no test-wise coverage is recorded. */
	public List<String> getExcludedNamespaces() {
		return splitNamespaces(excludedNamespaces);
	}

	/** Splits comma-separated namespaces, dropping blanks. */
	private static List<String> splitNamespaces(String namespaces) {
		return StringUtils.splitToList(namespaces, ",").stream().map(String::trim).filter(part -> !part.isEmpty())
				.toList();
	}

	/**
	 * Returns all configured SAP system connections by their option key, which
	 * ends with "/" and the configuration ID.
	 */
	public static Map<String, AbapSystemDescription> getAllInstances(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		Map<String, AbapSystemDescription> instances = new LinkedHashMap<>();
		ServerOptionRegistry.getServerMultiOptionAll(OPTION_ID, serverOptionIndex).forEach((key, option) -> {
			if (option instanceof AbapSystemDescription description) {
				instances.put(key, description);
			}
		});
		return instances;
	}

	/** Returns the SAP system connection with the given configuration ID, or null if there is none. */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// the registry answers a default instance for a connection that is not stored
		if (!ServerOptionRegistry.containsOptionValue(ServerOptionRegistry.SERVER_OPTION_CATEGORY, OPTION_ID,
				configurationId, serverOptionIndex)) {
			return null;
		}
		return ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_ID, configurationId,
				AbapSystemDescription.class, serverOptionIndex);
	}
}

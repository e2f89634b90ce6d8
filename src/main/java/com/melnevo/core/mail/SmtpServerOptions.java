package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Settings of the SMTP server that sends the e-mails of this instance. */
@Option(id = SmtpServerOptions.OPTION_ID, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, name = SmtpServerOptions.OPTION_NAME, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class SmtpServerOptions implements IOption {

	private static final long serialVersionUID = 1L;

	/** Option's identifier */
	public static final String OPTION_ID = "email.smtp-server";

	/** Option's name */
	public static final String OPTION_NAME = "Mail Server Settings";

	/** The host of the SMTP server. Empty if no server is configured. */
	@JsonProperty("host")
	@OptionFieldDescription(name = "SMTP host", description = "Host name of the SMTP server.")
	public String host = "";

	/** The port of the SMTP server. */
	@JsonProperty("port")
	@OptionFieldDescription(name = "SMTP port", description = "Port of the SMTP server.")
	public int port = 25;

	/** Whether the connection uses SSL/TLS from the start. */
	@JsonProperty("ssl")
	@OptionFieldDescription(name = "Use SSL", description = "Connect to the SMTP server via SSL/TLS.")
	public boolean ssl = false;

	/** The user name for authentication, empty if none is needed. */
	@JsonProperty("username")
	@OptionFieldDescription(name = "User name", description = "User name for authentication at the SMTP server.")
	public String username = "";

	/** The password for authentication. */
	@JsonProperty("password")
	@OptionFieldDescription(name = "Password", description = "Password for authentication at the SMTP server.")
	public String password = "";

	/** The sender address of the e-mails. */
	@JsonProperty("sender")
	@OptionFieldDescription(name = "Sender address", description = "The address e-mails are sent from.")
	public String sender = "melnevo@localhost";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (port <= 0 || port > 65535) {
			return "Invalid SMTP port: " + port;
		}
		return null;
	}
}

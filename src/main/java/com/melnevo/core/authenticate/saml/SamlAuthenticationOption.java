package com.melnevo.core.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;
import org.solmerio.engine.service.authentication.ISsoAuthenticatorOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of a login via a SAML 2.0 identity provider (HTTP-POST binding). The responses of the identity
 * provider must be signed with the configured certificate.
 */
@Option(id = SamlAuthenticationOption.OPTION_ID, name = "SAML", multiOption = true, type = EOptionType.SERVER, category = EOptionCategory.AUTH)
public class SamlAuthenticationOption implements ISsoAuthenticatorOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = ESsoAuthenticatorType.OptionIds.SAML_AUTHENTICATOR_OPTION_ID;

	/** The name displayed on the login page. */
	@JsonProperty("displayName")
	@OptionFieldDescription(name = "Display name", description = "The name of the identity provider shown on the login page.")
	public String displayName = "SAML";

	/** The entity ID of the identity provider, i.e. the issuer of its responses. */
	@JsonProperty("identityProviderEntityId")
	@OptionFieldDescription(name = "Identity provider entity ID", description = "The entity ID (issuer) of the identity provider.")
	public String identityProviderEntityId = "";

	/** The URL of the login page of the identity provider. */
	@JsonProperty("identityProviderLoginUrl")
	@OptionFieldDescription(name = "Identity provider login URL", description = "The URL users are sent to for logging in.")
	public String identityProviderLoginUrl = "";

	/** The certificate (PEM or Base64) the identity provider signs its responses with. */
	@JsonProperty("identityProviderCertificate")
	@OptionFieldDescription(name = "Identity provider certificate", description = "The X.509 certificate the identity provider signs with.")
	public String identityProviderCertificate = "";

	/** The entity ID of this instance as service provider. */
	@JsonProperty("serviceProviderEntityId")
	@OptionFieldDescription(name = "Service provider entity ID", description = "The entity ID of this instance at the identity provider.")
	public String serviceProviderEntityId = "";

	/** The attribute holding the username; the name ID of the subject is used if empty. */
	@JsonProperty("userNameAttribute")
	@OptionFieldDescription(name = "Username attribute", description = "The attribute holding the username. The name ID is used if empty.")
	public String userNameAttribute = "";

	/** The attribute holding the e-mail address. */
	@JsonProperty("mailAttribute")
	@OptionFieldDescription(name = "E-mail attribute", description = "The attribute holding the e-mail address of new users.")
	public String mailAttribute = "";

	/** The attribute holding the first name. */
	@JsonProperty("firstNameAttribute")
	@OptionFieldDescription(name = "First name attribute", description = "The attribute holding the first name of new users.")
	public String firstNameAttribute = "";

	/** The attribute holding the last name. */
	@JsonProperty("lastNameAttribute")
	@OptionFieldDescription(name = "Last name attribute", description = "The attribute holding the last name of new users.")
	public String lastNameAttribute = "";

	/** Whether unknown users are created on their first login. */
	@JsonProperty("autoCreateUsers")
	@OptionFieldDescription(name = "Create users", description = "Whether unknown users are created on their first login.")
	public boolean autoCreateUsers = false;

	/** The group new users are added to. */
	@JsonProperty("newUserGroup")
	@OptionFieldDescription(name = "Group of new users", description = "The group new users are added to.")
	public String newUserGroup = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration config) {
		if (StringUtils.isEmpty(identityProviderCertificate)) {
			return "The certificate of the identity provider must be set.";
		}
		return null;
	}

	/** Keeps the stored certificate if none is given. */
	@Override
	public void integrateExistingOption(IOption existingOption) {
		if (existingOption instanceof SamlAuthenticationOption && StringUtils.isEmpty(identityProviderCertificate)) {
			identityProviderCertificate = ((SamlAuthenticationOption) existingOption).identityProviderCertificate;
		}
	}

	@Override
	public Optional<String> buildRedirectionLink() {
		if (StringUtils.isEmpty(identityProviderLoginUrl)) {
			return Optional.empty();
		}
		return Optional.of(identityProviderLoginUrl);
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.SAML;
	}
}

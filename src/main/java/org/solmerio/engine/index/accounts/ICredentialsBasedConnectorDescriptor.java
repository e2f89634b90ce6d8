package org.solmerio.engine.index.accounts;

/** A connector descriptor that accesses its tool with {@link ExternalCredentials}. */
public interface ICredentialsBasedConnectorDescriptor {

	/** Returns the name of the {@link ExternalCredentials} used by the connector. */
	String getAccountIdentifier();
}

package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** See {@link ConnectorDescriptorBase}. */
@ExportToTypeScript
public class ConnectorDescriptorTransport {

	private static final String NAME_PROPERTY = "name";

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String LONG_DESCRIPTION_PROPERTY = "longDescription";

	private static final String URL_PROPERTY = "url";

	private static final String CONNECTOR_TYPE_PROPERTY = "connectorType";

	private static final String CONNECTOR_ENUM_PROPERTY = "connectorEnum";

	private static final String OPTIONS_PROPERTY = "options";

	private static final String LOGO_URL_PROPERTY = "logoUrl";

	private static final String IS_BETA_PROPERTY = "isBeta";

	/**
	 * The name of the option that contains the identifier used by the connector to identify (local) repositories of the
	 * same source in order to re-use metadata between projects. If "null" no metadata caching will be used.
	 */
	public static final String CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY = "connectorIdentifierOptionName";

	/** The name of the connection. */
	@JsonProperty(NAME_PROPERTY)
	public final String name;
	/** A short textual description of the connection. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	public final String description;
	/** A long textual description of the connection, may be HTML. */
	@JsonProperty(LONG_DESCRIPTION_PROPERTY)
	public final @Nullable String longDescription;
	/** Link to the connection's web page. */
	@JsonProperty(URL_PROPERTY)
	public final String url;
	/** Whether the connector is currently beta. */
	@JsonProperty(IS_BETA_PROPERTY)
	public final Boolean isBeta;

	/** The type of connection. */
	@JsonProperty(CONNECTOR_TYPE_PROPERTY)
	public final EConnectorType connectorType;
	/** The enum identifier of the connection. */
	@JsonProperty(CONNECTOR_ENUM_PROPERTY)
	public final String connectorEnum;

	/**
	 * Name of the option holding the connector identifier; the field is filled from the descriptor
	 * as given.
	 */
	@JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY)
	public final String connectorIdentifierOptionName;

	/** The options required by the connection */
	@JsonProperty(OPTIONS_PROPERTY)
	public final List<ConfigOptionDescriptorBase> options;
	/**
	 * An URL pointing to a logo provided for the site (this is mostly for site logos but may also be for per-instance
	 * logos). Where no logo is provided or available the value will be null.
	 */
	@JsonProperty(LOGO_URL_PROPERTY)
	public final @Nullable String logoUrl;

	/**
	 * Used by Jackson when reading the transport back. Values are stored exactly as received, and
	 * options are not re-sorted.
	 */
	@JsonCreator
	public ConnectorDescriptorTransport(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(LONG_DESCRIPTION_PROPERTY) String longDescription,
			@JsonProperty(URL_PROPERTY) String url,
			@JsonProperty(CONNECTOR_TYPE_PROPERTY) EConnectorType connectorType,
			@JsonProperty(CONNECTOR_ENUM_PROPERTY) String connectorEnum,
			@JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY) String connectorIdentifierOptionName,
			@JsonProperty(OPTIONS_PROPERTY) List<ConfigOptionDescriptorBase> options,
			@JsonProperty(LOGO_URL_PROPERTY) @Nullable String logoUrl,
			@JsonProperty(IS_BETA_PROPERTY) Boolean isBeta) {
		this.name = name;
		this.description = description;
		this.longDescription = longDescription;
		this.url = url;
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
		this.connectorIdentifierOptionName = connectorIdentifierOptionName;
		this.options = options;
		this.logoUrl = logoUrl;
		this.isBeta = isBeta;
	}

	/**
	 * Builds the transport from a descriptor. connectorEnum holds the enum constant's name(), not
	 * a readable label.
	 */
	public ConnectorDescriptorTransport(ConnectorDescriptorBase descriptor) {
		name = descriptor.getName();
		description = descriptor.getDescription();
		longDescription = descriptor.getLongDescription();
		url = descriptor.getUrl();
		connectorType = descriptor.getConnectorType();
		connectorEnum = descriptor.connectorEnum.name();
		logoUrl = descriptor.getLogoUrl();
		isBeta = descriptor.isBeta();
		connectorIdentifierOptionName = descriptor.getConnectorIdentifierOptionName();
		// Options are sorted by the visibility comparator, so clients receive them in that order.
		options = CollectionUtils.sort(descriptor.getVisibleOptions(),
				ConfigOptionDescriptorBase.getByVisibilityComparator());
	}

}

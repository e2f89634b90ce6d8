package org.solmerio.engine.index.configuration.project;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.AccountCredentialsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.GitHubRepositoryConnectorOptionDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for connectors.
 */
public class ConnectorUtils {

	/** name of the account identifier, used in options */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/** Name of the GitHub Server URL option. */
	public static final String GITHUB_URL_INSTANCE_OPTION_NAME = "GitHub Server URL";

	/**
	 * Keys are lowercase and also form the unit alternation of RELATIVE_DATE_PATTERN, so adding a
	 * unit here makes it parseable. Units from day upward are calendar-based Periods, while
	 * smaller units are exact Durations.
	 */
	private static final Map<String, IntFunction<TemporalAmount>> TIME_UNIT_TO_TEMPORAL_AMOUNT = new HashMap<>(Map.of(
			"second", Duration::ofSeconds,
			"minute", Duration::ofMinutes,
			"hour", Duration::ofHours,
			"day", Period::ofDays,
			"week", Period::ofWeeks,
			"month", Period::ofMonths,
			"year", Period::ofYears));

	/**
	 * Match relative dates of the form x days, 3 months ago, etc.
	 * <p>
	 * If parsed as groups, the first group will contain the integer, and the
	 * second group the unit.
	 */
	private static final Pattern RELATIVE_DATE_PATTERN = Pattern
			.compile("\\s*[<>]?\\s*(\\d+)\\s+(" + StringUtils.concat(TIME_UNIT_TO_TEMPORAL_AMOUNT.keySet(), "|")
					+ ")s?\\s*(ago|before)?\\s*", Pattern.CASE_INSENSITIVE);

	/** Initializes a connector and checks its validity. */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, InternalProjectId projectId)
			throws ProjectConfigurationException {
		// Unlike createConnectorDescriptor, this path requires a project id.
		CCSMAssert.isNotNull(projectId);
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connector, context, projectId);
		// Validation runs only after init, so validate sees the fully initialized descriptor.
		validateConnector(connectorDescriptor);
		return connectorDescriptor;
	}

	/**
	 * Checks validity of a connector. If the validation fails, an exception
	 * is raised.
	 */
	public static void validateConnector(ConnectorDescriptorBase descriptor) throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			// The connector name is added to the message so that a failure can be traced to its
			// connector.
			throw new ProjectConfigurationException(
					"Could not validate connector '" + descriptor.getName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Loads the given connector.
	 *
	 * This performs some basic validation:
	 *
	 * <ul>
	 * <li>We check that *required* options are present.</li>
	 * <li>We check that no *additional* options are present.</li>
	 * </ul>
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector,
	 		ConfigurationInitializationContext context, InternalProjectId projectId)
	 		throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = loadConnectorUninitialized(connector, context, projectId);
		// init must follow option application, because applyConnectorOptions requires options to
		// be set before init.
		descriptor.init(context);
		return descriptor;
	}


	/**
	 * Returns a descriptor with options applied but init not yet called. Callers must call init
	 * themselves.
	 */
	public static ConnectorDescriptorBase loadConnectorUninitialized(ConnectorConfiguration connector,
             ConfigurationInitializationContext context, InternalProjectId projectId)
	        throws ProjectConfigurationException {
	    ConnectorDescriptorBase descriptor = createConnectorDescriptor(connector, projectId);

        try {
            ExternalCredentialsIndex externalCredentialsIndex = context.getGlobalStorageSystem().openGlobalIndex(
                    ExternalCredentialsIndex.class);
            applyConnectorOptions(connector, descriptor, externalCredentialsIndex);
            return descriptor;
        } catch (StorageException e) {
            // Failure to open the credentials index surfaces as a configuration error, and no
            // descriptor is returned.
            throw new ProjectConfigurationException(e);
        }
	}

	public static ConnectorDescriptorBase loadIssueTrackerConnectorFromStorage(InternalProjectId projectId,
			IndexLayer indexLayer, EIssueTracker issueTracker) throws StorageException, ProjectConfigurationException {

		if (projectId == null || indexLayer == null) {
			throw new ProjectConfigurationException("Project id and storage layer reference required in order to load issue tracker connector.");
		}

		// Initialize context
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.empty(),
				indexLayer, globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);

		if (projectConfiguration == null) {
			throw new ProjectConfigurationException("Project configuration does not exist for provided project id and storage layer.");
		}

		ConnectorConfiguration foundIssueTrackerConnector = null;

		// The last connector with the issue tracker's readable name is used
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration
				.getConnectorsByName(issueTracker.getReadableName())) {
			foundIssueTrackerConnector = connectorConfiguration;
		}

		if (foundIssueTrackerConnector == null) {
			throw new ProjectConfigurationException("Project does not contain requested issue tracker connector.");
		}

		// The result is initialized but not validated; loadAndValidateConnector is the path that
		// also validates.
		return loadConnector(foundIssueTrackerConnector, context, projectId);

	}

	/** Creates a connector descriptor and inserts all necessary properties. */
	public static ConnectorDescriptorBase createConnectorDescriptor(ConnectorConfiguration connector,
			InternalProjectId projectId) throws ProjectConfigurationException {
		// Create
		ConnectorDescriptorBase descriptor = ConfigRegistry.getInstance()
				.createConnectorDescriptor(connector.getType());
		// A null descriptor means no factory is registered for this type.
		if (descriptor == null) {
			throw new ProjectConfigurationException(
					"No connector of type " + connector.getType() + " registered. Please ensure that Melnevo has a valid license"
							+ " including this connector type.");
		}

		// Insert properties
		if (projectId != null) {
			// With a null project id the descriptor keeps whatever project id it had on creation.
			descriptor.setProjectId(projectId);
		}
		return descriptor;
	}

	/**
	 * {@link ConnectorDescriptorBase#init} must be called after the options have
	 * been applied!
	 */
	private static void applyConnectorOptions(ConnectorConfiguration connector, ConnectorDescriptorBase descriptor,
			ExternalCredentialsIndex externalCredentialsIndex) throws ProjectConfigurationException {
		// Now, fill in actual option values
		for (String optionName : connector.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			// Any option the descriptor does not declare rejects the whole connector, not just
			// that option.
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown option for connector " + connector.getIdentifier() + ": " + optionName);
			}
			// The generate steps run before setValue, so derived options are written into the
			// connector configuration first.
			if (option instanceof AccountCredentialsOptionDescriptor) {
				// AccountCredentialsOptions will be generated from the auto credentials identifier
				generateAccountCredentialsOption(optionName, connector, externalCredentialsIndex);
			}
			if (option instanceof GitHubRepositoryConnectorOptionDescriptor) {
				// Copies the option's URL into the GitHub Server URL option.
				generateGitHubRepositoryConnectorUrl(optionName, connector);
			}
			// Only the value under the current name is applied here. Options written by the
			// generate steps are applied only if their names are also iterated.
			option.setValue(connector.getOptionValue(optionName));
		}
	}

	private static void generateGitHubRepositoryConnectorUrl(String optionName, ConnectorConfiguration connector){
		String url = connector.getOptionValue(optionName);
		// Without a URL the GitHub Server URL option is left untouched. Otherwise it is
		// overwritten.
		if(url == null){
			return;
		}
		connector.setOptionValue(GITHUB_URL_INSTANCE_OPTION_NAME, url);

	}

	private static void generateAccountCredentialsOption(String optionName, ConnectorConfiguration connector,
			ExternalCredentialsIndex externalCredentialsIndex) throws ProjectConfigurationException {
		String accountIdentifier = connector.getOptionValue(optionName);
		if (accountIdentifier == null) {
			return;
		}
		try {
			ExternalCredentials externalCredentials = AccountCredentials.createOptionsFromAutoGenerateIdentifier(accountIdentifier, externalCredentialsIndex);
			// If no credentials resolve from the identifier, the Account option is left unchanged.
			if(externalCredentials == null){
				return;
			}
			connector.setOptionValue(ACCOUNT_IDENTIFIER, externalCredentials.credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not generate account from identifier: " + accountIdentifier, e);
		}
	}

	/**
	 * Converts a formatted date (ISO local date or a relative date in the format
	 * <number> <unit>s? (ago|before)?) to a {@link ZonedDateTime} at the start of
	 * that day.
	 */
	public static Optional<ZonedDateTime> parseDate(String formattedDate) {
		try {
			// Only DateTimeParseException becomes an empty result; other exceptions propagate.
			return Optional.of(parseDateGetStartOfDay(formattedDate));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	private static ZonedDateTime parseDateGetStartOfDay(String formattedDate) throws DateTimeParseException {
		// Relative forms are tried first, so text like "3 days ago" never reaches the ISO parser.
		Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(formattedDate);

		LocalDate date;
		if (relativeOffset.isPresent()) {
			// The offset is subtracted from the current time before truncating to a date. For
			// example, "2 weeks" gives the date 14 days before today, and "5 hours" gives today or
			// yesterday depending on the current time.
			date = DateTimeUtils.zonedNow().minus(relativeOffset.get()).toLocalDate();
		} else {
			date = LocalDate.parse(formattedDate, DateTimeFormatter.ISO_LOCAL_DATE);
		}
		// At a daylight-saving overlap the earlier offset is chosen, so the result is the first
		// instant of that day in the configured zone.
		return date.atStartOfDay(DateTimeUtils.getZone()).withEarlierOffsetAtOverlap();
	}

	/**
	 * Converts a formatted date to a {@link ZonedDateTime} that is set to 23:59:59 of that day.
	 */
	public static Optional<ZonedDateTime> parseDateGetEndOfDay(String formattedDate) {
		try {
			// Start of day plus one day minus one second gives 23:59:59. plusDays works on local
			// time, so this also holds on days of 23 or 25 hours.
			return Optional.of(parseDateGetStartOfDay(formattedDate).plusDays(1).minusSeconds(1));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** @see #parseDate(String) */
	public static Optional<Long> getTimestampForDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDate);
	}

	/**
	 * Converts a given end date (not a datetime but a date), to a timestamp that is set to 23:59:59 of that day.
	 */
	public static Optional<Long> getTimestampForEndDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDateGetEndOfDay);
	}

	private static Optional<Long> getTimestamp(String date, Function<String, Optional<ZonedDateTime>> dateToTimedDateConverter) {
		// Empty input yields an empty result without a parse attempt.
		if (StringUtils.isEmpty(date)) {
			return Optional.empty();
		}
		// The result is epoch milliseconds of the zoned instant.
		return dateToTimedDateConverter.apply(date).map(zonedDateTime -> zonedDateTime.toInstant().toEpochMilli());
	}

	/** @see #RELATIVE_DATE_PATTERN */
	public static Optional<TemporalAmount> parseRelativeDateToOffset(String relativeDate) {
		Matcher matcher = RELATIVE_DATE_PATTERN.matcher(relativeDate);
		// matches() requires the whole string to fit. Surrounding whitespace and a leading "<" or
		// ">" are accepted and ignored. "ago" or "before" is optional and has no effect on the
		// offset.
		if (!matcher.matches()) {
			return Optional.empty();
		}

		try {
			// The digit group can exceed int range, for example "99999999999 days", and then the
			// input counts as non-relative.
			int amount = Integer.parseInt(matcher.group(1));
			// The pattern is case-insensitive but the map keys are lowercase, so "3 Days" still
			// finds "day".
			String unit = matcher.group(2).toLowerCase();

			IntFunction<TemporalAmount> temporalAmountFactory = TIME_UNIT_TO_TEMPORAL_AMOUNT.get(unit);
			// This only fails if the pattern alternation and the map keys drift apart.
			CCSMAssert.isNotNull(temporalAmountFactory,
					() -> "Unit " + unit + " seems to be missing from TIME_UNIT_TO_MILLIS table");

			return Optional.of(temporalAmountFactory.apply(amount));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	/** @see #RELATIVE_DATE_PATTERN  */
	public static String replaceRelativeDate(String date) {
		Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(date);
		// Input that is not relative is returned unchanged. A relative input becomes the ISO date
		// that lies the offset before now.
		return relativeOffset
				.map(temporalAmount -> DateTimeUtils.zonedNow().minus(temporalAmount)
						.format(DateTimeFormatter.ISO_LOCAL_DATE))
				.orElse(date);
	}

	/** If the entries are not valid a {@link ConnectorValidationException} is thrown. */
	public static void validateRegexPattern(String name, List<String> regexes) throws ConnectorValidationException {
		// An empty list passes.
		for (String regex : regexes) {
			validateRegexPattern(name, regex);
		}
	}

	/** If the pattern is not valid a {@link ConnectorValidationException} is thrown. */
	public static void validateRegexPattern(String name, String regex) throws ConnectorValidationException {
		try {
			// The compiled pattern is discarded; compiling only surfaces syntax errors.
			Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					String.format("Problem parsing %s pattern '%s': %s", name, regex, e.getMessage()), e);
		}
	}

	/**
	 * Checks whether the given regular expression contains a capturing group.
	 *
	 * @param regex the regular expression to check. If {@code null} or
	 *              empty, no check is performed.
	 * @param name  the name of the field containing the regex (used in
	 *              error message).
	 */
	public static void validateCapturingGroupInRegexPattern(String regex, String name)
			throws ConnectorValidationException {
		if (regex == null || regex.isEmpty()) {
			return;
		}
		try {
			Pattern pattern = Pattern.compile(regex);
			// groupCount counts numbered and named capturing groups but not non-capturing
			// "(?:...)". The empty matcher exists only to reach groupCount.
			if (pattern.matcher("").groupCount() == 0) {
				throw new ConnectorValidationException(name + " must contain at least one capturing group");
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Syntax error in " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Check the given pattern for a named capturing group
	 *
	 * @throws ConnectorValidationException if the pattern is invalid or the
	 *                                      group is missing
	 */
	public static void validateNamedCapturingGroupInRegexPattern(String regex, String groupName, String fieldName)
			throws ConnectorValidationException {
		try {
			Pattern pattern = Pattern.compile(regex);
			// The group is found by searching the pattern text. This runs after a successful
			// compile, so syntax errors are reported first.
			if (!pattern.pattern().contains("(?<" + groupName + ">")) {
				throw new ConnectorValidationException("Could not find group " + groupName + " in " + fieldName);
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Syntax error in " + fieldName + ": " + e.getMessage(), e);
		}
	}

	/** If the timestamp is invalid a {@link ConnectorValidationException} is thrown. */
	public static long validateTimestamp(String timestamp) throws ConnectorValidationException {
		Optional<Long> changedSinceTimestamp = ConnectorUtils.getTimestampForDate(timestamp);
		// The date forms take precedence. Only input that is neither an ISO date nor relative is
		// read as a plain number and returned as is.
		if (changedSinceTimestamp.isPresent()) {
			return changedSinceTimestamp.get();
		}
		try {
			return Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("Start Timestamp is not a valid date or timestamp");
		}
	}

	/**
	 * Allows to load all connectors of a specific type from a {@link MetaIndex}
	 *
	 * @param metaIndex Index that expected to contain {@link ProjectConfiguration}
	 * @param repositoryConnectorType The expected type
	 * @return Connectors from MetaIndex
	 * @throws StorageException
	 */
	public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex, ERepositoryConnector repositoryConnectorType) throws StorageException {
		return metaIndex.getValue(ProjectConfiguration.class).getConnectorsByName(repositoryConnectorType.getReadableName());
	}

	/**
	 * Allows to get the type of the repository connector with an expected identifier
	 * @param connectors Connectors to search through, e.g. the result of a {@link #getRepositoryConnectors(MetaIndex, ERepositoryConnector)} call
	 * @param repositoryIdentifier The identifier to search for
	 * @return an empty {@link Optional} when the {@code repositoryIdentifier} was not present
	 * @throws StorageException
	 */
	public static Optional<ERepositoryConnector> getRepositoryConnectorType(List<ConnectorConfiguration> connectors, String repositoryIdentifier) throws StorageException {
		// If several connectors share the identifier, the first in list order determines the type.
		return connectors.stream().filter(connectorConfiguration -> connectorConfiguration.getIdentifier().equals(repositoryIdentifier)).map(ConnectorConfiguration::getType)
				.map(ERepositoryConnector::findByReadableName).findFirst();
	}


	/**
	 *    Checks if any branch transformations transform into the default branch
	 *
	 * @throws ConnectorValidationException iff {@code defaultBranchName} is one of the targets of {@code branchTransformation}.
	 */
	public static void validateBranchTransformationTargets(PairList<String, String> branchTransformation, String defaultBranchName)
			throws ConnectorValidationException {
		// This is an exact string comparison against the transformation targets; the patterns are
		// not evaluated.
		if (branchTransformation.extractSecondList().contains(defaultBranchName)) {
			throw new ConnectorValidationException("The provided branch transformation patterns will exclude the "
					+ "set default branch '" + defaultBranchName + "' from the analysis. Please modify the transformation " +
					"patterns so that there is no target that matches the default branch name or " +
					"choose another default branch.");
		}
	}
}

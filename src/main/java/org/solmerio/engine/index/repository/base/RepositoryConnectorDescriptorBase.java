package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.repository.LanguageMappingSupport;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterCodeScopeSupport;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterFilteringSupport;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for the descriptors of source code repository connectors. A repository is read by two triggers: the
 * change retriever ({@link #getChangeRetrieverBlockName()}), which runs periodically, records new commits in the
 * commit tree and writes the changed files to the repository's change index, and the content updater
 * ({@link #getContentUpdaterBlockName()}), which reads the contents of the changed files. Both get the common
 * parameters of {@link #setCommonParameters(TriggerBuilder)}.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase
		implements CommitTreeConnectorDescriptor {

	/** Name of the option {@link #repositoryIdentifier}. */
	public static final String REPOSITORY_IDENTIFIER_OPTION = "Repository identifier";

	/** Suffix of the name of the change index after the repository identifier. */
	private static final String CHANGE_INDEX_NAME_SUFFIX = "-changes";

	/** The repository's name of the default branch. */
	protected final String defaultBranchName;

	/** Identifies the repository within the project. */
	@ConfigExposed(name = REPOSITORY_IDENTIFIER_OPTION, description = "Identifies the repository within the project.")
	protected String repositoryIdentifier;

	/** Ant patterns of the files to include. */
	@ConfigExposed(name = "Included file names", description = "Ant patterns of the files to analyze, e.g. **/*.java.")
	protected List<String> includePatterns = new ArrayList<>();

	/** Ant patterns of the files to exclude. */
	@ConfigExposed(name = "Excluded file names", description = "Ant patterns of the files not to analyze.")
	protected List<String> excludePatterns = new ArrayList<>();

	/** Ant patterns of the test code files. */
	@ConfigExposed(name = "Test-code path pattern", description = "Ant patterns of the files that are test code.")
	protected List<String> testCodeIncludePatterns = new ArrayList<>();

	/** Ant patterns of files that are no test code. */
	@ConfigExposed(name = "Test-code path exclude pattern", description = "Ant patterns of the files that are no test code.")
	protected List<String> testCodeExcludePatterns = new ArrayList<>();

	/** The start date or revision. */
	@ConfigExposed(name = "Start revision", description = "The date (yyyy-MM-dd) or revision from which the history is analyzed.")
	protected String startRevision;

	/** The end date or revision. */
	@ConfigExposed(name = "End revision", description = "The date (yyyy-MM-dd) or revision up to which the history is analyzed.")
	protected String endRevision;

	/** The sub-path of the repository to analyze. */
	@ConfigExposed(name = "Path suffix", description = "The sub-path within the repository that holds the files to analyze.")
	protected String pathSuffix = "";

	/** The interval between two polls of the repository. */
	@ConfigExposed(name = "Polling interval", description = "The interval between two polls of the repository (in seconds).")
	protected int pollingIntervalSeconds = RepositoryConnectorBaseParameterStep.DEFAULT_POLLING_INTERVAL_SECONDS;

	/** Whether branches other than the default branch are analyzed. */
	@ConfigExposed(name = "Enable branch analysis", description = "Whether branches other than the default branch are analyzed.")
	protected boolean branchingEnabled = false;

	/** Regular expressions of the branches to include. */
	@ConfigExposed(name = "Included branches", description = "Regular expressions of the branches to analyze.")
	protected List<String> branchIncludePatterns = new ArrayList<>();

	/** Regular expressions of the branches to exclude. */
	@ConfigExposed(name = "Excluded branches", description = "Regular expressions of the branches not to analyze.")
	protected List<String> branchExcludePatterns = new ArrayList<>();

	/** Renames branches: regular expression and replacement. */
	@ConfigExposed(name = "Branch transformation", description = "Regular expressions and their replacements that map the repository's branch names to the names shown.")
	protected PairList<String, String> branchTransformation = new PairList<>();

	/** Maps Ant patterns of file names to the languages (names of ELanguage) of the matching files. */
	@ConfigExposed(name = "Language mapping", description = "Ant patterns of file names and the languages of the matching files, e.g. *.sln -> LINE; the first matching pattern wins.")
	protected PairList<String, String> languageMapping = new PairList<>();

	/** The maximal size of a file. */
	@ConfigExposed(name = "File-size exclude", description = "Files larger than this size (e.g. 200KB) are not analyzed.")
	protected String maxFileSize;

	/** The name of the trigger of the change retriever, set when the project is configured. */
	private String changeRetrieverTriggerName;

	/** Constructor. */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, EConnectorType.SOURCE_CODE_REPOSITORY);
		this.defaultBranchName = defaultBranchName;
	}

	/** Returns the name of the block of the change retriever. */
	protected abstract String getChangeRetrieverBlockName();

	/** Returns the name of the block of the content updater. */
	protected abstract String getContentUpdaterBlockName();

	/** Returns whether the given string is a valid revision of the repository. */
	protected abstract boolean validateRevision(String revision);

	/** Returns the URL (or path) of the repository. */
	protected abstract String getRepositoryUrl();

	/** {@inheritDoc} */
	@Override
	public String getConnectorIdentifier() {
		return repositoryIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectorIdentifierOptionName() {
		return REPOSITORY_IDENTIFIER_OPTION;
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** {@inheritDoc} */
	@Override
	public StringTransformation getBranchTransformation() {
		StringTransformation transformation = new StringTransformation();
		for (int i = 0; i < branchTransformation.size(); i++) {
			transformation.add(Pattern.compile(branchTransformation.getFirst(i)), branchTransformation.getSecond(i));
		}
		return transformation;
	}

	/** {@inheritDoc} */
	@Override
	public String getCommitTreeName() {
		return CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier);
	}

	/** Returns the name of the index holding the changed files of the repository. */
	protected String getChangeIndexName() {
		return repositoryIdentifier + CHANGE_INDEX_NAME_SUFFIX;
	}

	/** {@inheritDoc} */
	@Override
	protected String getErrorLocation() {
		return "repository " + repositoryIdentifier + " (" + getRepositoryUrl() + ")";
	}

	/** {@inheritDoc} */
	@Override
	protected void initInternal(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Nothing to prepare by default.
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		validateDateOrRevision(startRevision, "start revision");
		validateDateOrRevision(endRevision, "end revision");
		for (int i = 0; i < branchTransformation.size(); i++) {
			try {
				Pattern.compile(branchTransformation.getFirst(i));
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException("Invalid branch transformation: " + e.getMessage(), e);
			}
		}
	}

	/** Checks that the given value is empty, a date or a valid revision. */
	private void validateDateOrRevision(String value, String name) throws ConnectorValidationException {
		if (StringUtils.isEmpty(value) || ConnectorUtils.getTimestampForDate(value).isPresent()
				|| validateRevision(value)) {
			return;
		}
		throw new ConnectorValidationException("Invalid " + name + ": " + value);
	}

	/** {@inheritDoc} */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);

		TriggerBuilder changeRetriever = new TriggerBuilder(getChangeRetrieverBlockName());
		changeRetriever.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(pollingIntervalSeconds));
		changeRetriever.addPairListStepParameter(RepositoryChangeRetrieverBase.BRANCH_RENAME_PATTERN_PARAMETER,
				branchTransformation);
		setCommonParameters(changeRetriever);
		changeRetrieverTriggerName = proxy.createTrigger(changeRetriever, repositoryIdentifier);

		TriggerBuilder contentUpdater = new TriggerBuilder(getContentUpdaterBlockName());
		contentUpdater.addBlockParameter(RepositoryContentUpdaterBase.CONNECTOR_ID_PARAMETER, repositoryIdentifier);
		contentUpdater.addPairListStepParameter(RepositoryChangeRetrieverBase.BRANCH_RENAME_PATTERN_PARAMETER,
				branchTransformation);
		if (!StringUtils.isEmpty(maxFileSize)) {
			contentUpdater.addBlockParameter(RepositoryContentUpdaterFilteringSupport.MAX_FILE_SIZE_PARAMETER,
					maxFileSize);
		}
		addCodeScopeParameters(contentUpdater);
		contentUpdater.addPairListStepParameter(LanguageMappingSupport.LANGUAGE_MAPPING_PARAMETER, languageMapping);
		contentUpdater.addBlockParameters(LanguageMappingSupport.CONFIGURED_LANGUAGE_PARAMETER,
				proxy.getConfiguredLanguages().stream().map(Enum::name).toList());
		setCommonParameters(contentUpdater);
		proxy.createTrigger(contentUpdater, repositoryIdentifier);
	}

	/** Adds the code scope parameters of the content updater: a single scope that takes all files. */
	private static void addCodeScopeParameters(TriggerBuilder trigger) {
		CodeScopeAware<Collection<String>> noPatterns = CodeScopeAware.fromValue(List.of());
		trigger.addCodeScopeAwareCollectionParameter(
				RepositoryContentUpdaterCodeScopeSupport.CODE_SCOPE_PATH_INCLUDE_PATTERNS_PARAMETER, noPatterns);
		trigger.addCodeScopeAwareCollectionParameter(
				RepositoryContentUpdaterCodeScopeSupport.CODE_SCOPE_PATH_EXCLUDE_PATTERNS_PARAMETER, noPatterns);
		trigger.addCodeScopeAwareCollectionParameter(
				RepositoryContentUpdaterCodeScopeSupport.CODE_SCOPE_CONTENT_INCLUDE_PATTERNS_PARAMETER, noPatterns);
		trigger.addCodeScopeAwareCollectionParameter(
				RepositoryContentUpdaterCodeScopeSupport.CODE_SCOPE_CONTENT_EXCLUDE_PATTERNS_PARAMETER, noPatterns);
		CodeScopeAware<String> enabled = CodeScopeAware.fromValue(Boolean.TRUE.toString());
		trigger.addCodeScopeAwareParameter(RepositoryContentUpdaterCodeScopeSupport.CODE_SCOPE_TGA_ENABLED_PARAMETER,
				enabled);
		trigger.addCodeScopeAwareParameter(
				RepositoryContentUpdaterCodeScopeSupport.CODE_SCOPE_VOTING_ENABLED_PARAMETER, enabled);
		trigger.addCodeScopeAwareParameter(
				RepositoryContentUpdaterCodeScopeSupport.CODE_SCOPE_LOC_CALCULATION_INCLUSION_PARAMETER, enabled);
	}

	/** Creates the indexes of the repository: its change index and its commit tree. */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(RepositoryChangeIndex.class, getChangeIndexName());
		proxy.createProjectIndex(CommitTreeIndex.class, getCommitTreeName());
	}

	/** Sets the parameters both triggers of the repository get. */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		checkNotEmpty(repositoryIdentifier, REPOSITORY_IDENTIFIER_OPTION);
		trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.CONNECTION_IDENTIFIER_PARAMETER,
				repositoryIdentifier);
		trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.DEFAULT_BRANCH_NAME_PARAMETER,
				defaultBranchName);
		trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.INTERNAL_PROJECT_ID_PARAMETER,
				getProjectId().toString());
		trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.PATH_SUFFIX_PARAMETER, pathSuffix);
		trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.POLLING_INTERVAL_SECONDS_PARAMETER,
				Integer.toString(pollingIntervalSeconds));
		trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.BRANCHING_PARAMETER,
				Boolean.toString(branchingEnabled));
		if (!StringUtils.isEmpty(startRevision)) {
			trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.START_REVISION_PARAMETER, startRevision);
		}
		if (!StringUtils.isEmpty(endRevision)) {
			trigger.addBlockParameter(RepositoryConnectorBaseParameterStep.END_REVISION_PARAMETER, endRevision);
		}
		trigger.addBlockParameters(RepositoryConnectorBaseParameterStep.CODE_INCLUDE_PATTERN_PARAMETER,
				includePatterns);
		trigger.addBlockParameters(RepositoryConnectorBaseParameterStep.CODE_EXCLUDE_PATTERN_PARAMETER,
				excludePatterns);
		trigger.addBlockParameters(RepositoryConnectorBaseParameterStep.TEST_CODE_INCLUDE_PATTERN_PARAMETER,
				testCodeIncludePatterns);
		trigger.addBlockParameters(RepositoryConnectorBaseParameterStep.TEST_CODE_EXCLUDE_PATTERN_PARAMETER,
				testCodeExcludePatterns);
		trigger.addBlockParameters(RepositoryConnectorBaseParameterStep.BRANCH_INCLUDE_PATTERN_PARAMETER,
				branchIncludePatterns);
		trigger.addBlockParameters(RepositoryConnectorBaseParameterStep.BRANCH_EXCLUDE_PATTERN_PARAMETER,
				branchExcludePatterns);
		trigger.renameIndex(RepositoryChangeIndex.INDEX_NAME, getChangeIndexName());
		trigger.renameIndex("commit-tree", getCommitTreeName());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Maps the repository's URL to the change retriever, so that the commit hook and the web hooks schedule it.
	 */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem storageSystem) throws StorageException {
		storageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null).insertMapping(getRepositoryUrl(),
				changeRetrieverTriggerName);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteConfigurationData(ProjectStorageSystem storageSystem, String projectName) {
		// The mapping of storeConfigurationDataInternal is deleted with the project's storage.
	}
}

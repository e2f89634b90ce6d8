package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/**
	 * The author to set when Melnevo creates a commit itself, e.g. when making changes to a file.
	 */
	public static final String MELNEVO_COMMIT_AUTHOR = "Melnevo";

	protected final RepositoryConnectorBaseParameterStep baseParameters;

	protected RepositoryConnectionBase(RepositoryConnectorBaseParameterStep baseParameters) {
		this.baseParameters = baseParameters;
		// Both values must be non-empty; this is checked once at construction.
		CCSMAssert.isFalse(StringUtils.isEmpty(baseParameters.getConnectionIdentifier()),
				"connection identifier must not be empty");
		CCSMAssert.isFalse(StringUtils.isEmpty(baseParameters.getDefaultBranchName()),
				"default branch name must not be empty");
	}

	@Override
	public boolean isIncluded(String path) {
		return getCodePatternSupport().isIncluded(path);
	}

	@Override
	public boolean isTestCode(String path) {
		// Without any test include pattern no path counts as test code. The pattern support's
		// behaviour for an empty include list is not used here.
		return !getTestCodePatternSupport().getIncludePatterns().isEmpty()
				&& getTestCodePatternSupport().isIncluded(path);
	}

	@Override
	public final boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		CommitTreeExpansionResult expansionResult = expandCommitTreeNodes(commitTree);
		// Live branches are recomputed only when expansion did work. The fully-expanded flag is
		// returned either way.
		if (expansionResult.performedActualWork) {
			updateLiveBranches(commitTree);
		}

		return expansionResult.fullyExpanded;
	}

	/**
	 * Whether the commit tree needs to be updated with new changes.
	 * <p>
	 * When overriding this method always update the live-branches (i.e., {@link ICommitTree#getLiveBranchNames()})!
	 * </p>
	 */
	protected boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		// By default expansion is always needed.
		return true;
	}

	/**
	 * Do the actual fetching without post-processing, such as setting {@link ICommitTree#getLiveBranchNames()}.
	 * <p>
	 * Implementations of this method do not have to check for {@link #isCommitTreeExpansionNeeded()}, as that is done
	 * from the outside.
	 * </p>
	 */
	protected abstract CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree)
			throws RepositoryException;

	/**
	 * Updates information on live branches after expanding the commit tree, i.e. sets them to the branches of all
	 * nodes in the commit tree.
	 */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// Live branches become the distinct branch names of all nodes in the tree. Branches
		// without nodes are dropped.
		commitTree.setLiveBranchNames(commitTree.getAllNodes().stream().map((node) -> node.getRevision().getBranchName())
				.collect(Collectors.toSet()));
	}

	/**
	 * Converts a given date string to a timestamp or revision to a timestamp if the given <code>dateOrRevision</code>
	 * is neither a valid date nor a valid revision <code>defaultValue</code> will be returned
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultValue) throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, ConnectorUtils::getTimestampForDate);
	}

	/**
	 * Like {@link #getTimestampForDateOrRevision(String, long)} but uses
	 * {@link ConnectorUtils#getTimestampForEndDate(String)} for the conversion of the timestamp.
	 */
	protected long getTimestampForEndDateOrRevision(String dateOrRevision, long defaultValue)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, ConnectorUtils::getTimestampForEndDate);
	}

	private long getTimestamp(String dateOrRevision, long defaultValue,
			Function<String, Optional<Long>> dateToTimestampConverter) throws RepositoryException {
		// Empty input yields the default without trying date or revision conversion.
		if (StringUtils.isEmpty(dateOrRevision)) {
			return defaultValue;
		}

		// A date is tried first. A string that parses as a date is never looked up as a revision.
		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);
		if (optionalDate.isPresent()) {
			return optionalDate.get();
		}
		// With the default convertRevisionToTimestamp this always falls back to defaultValue.
		return convertRevisionToTimestamp(dateOrRevision).orElse(defaultValue);
	}

	/**
	 * Provide a timestamp found at the given revision.
	 * 
	 * @return nonempty optional with timestamp of given revision, or empty if revision does not exists for some
	 *         reason.
	 * @throws RepositoryException
	 *             if the revision can't be resolved due to technical issues at the repository level.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return Optional.empty();
	}

	@Override
	public String getConnectionIdentifier() {
		return baseParameters.getConnectionIdentifier();
	}

	@Override
	public void close() throws RepositoryException {
		// Do nothing by default. Connectors that need to clean up resources on shutdown can override this method.
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// One result per path, in input order. The first failing path aborts the whole call. An
		// empty list returns an empty list without calling the single-path variant.
		List<byte[]> result = new ArrayList<>(paths.size());
		for (String path : paths) {
			result.add(getContent(path, revision));
		}
		return result;
	}

	/**
	 * Not supported by default. Connectors that provide access to single file contents must override this method.
	 */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// Connectors that do not override this fail in getContent(List, ...) for any non-empty
		// path list.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDefaultBranchName() {
		return baseParameters.getDefaultBranchName();
	}

	/**
	 * This method decides whether a branch should be included. The given branch name is compared with the default
	 * branch if the connection allows branching or not. If branching is enabled the branch will be included if it
	 * matches the include/exclude patterns defined in the connection; the default branch is included unless it is
	 * explicitly excluded. If branching is disabled the branch will be included if it is the default branch of the
	 * repository.
	 *
	 * @see #isBranchNameIncluded(String)
	 */
	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Objects.equals also covers a null branch name, which is never the default.
		boolean isDefaultBranch = Objects.equals(getDefaultBranchName(), branchName);
		// Without branching the patterns are ignored and only the default branch is included. With
		// branching the default branch need not match an include pattern; it is only dropped if
		// explicitly excluded.
		if (!isBranchingEnabled()) {
			return isDefaultBranch;
		} else if (isDefaultBranch) {
			return !getBranchPatternSupport().isExplicitlyExcluded(branchName);
		} else {
			return isBranchNameIncluded(branchName);
		}
	}

	/**
	 * This method decides whether a branch should be included, based on the includes and excludes of the connection.
	 *
	 * @see #isBranchNameIncludedOrDefaultBranch(String)
	 */
	protected boolean isBranchNameIncluded(String branchName) {
		return getBranchPatternSupport().isIncluded(branchName);
	}

	/**
	 * Whether fork information should be inherited from the parent repository.
	 *
	 * @return false by default.
	 */
	@Override
	public boolean shouldInheritForkInformation() {
		return false;
	}

	public @Nullable String getStartDateOrRevision() throws RepositoryException {
		return baseParameters.getStartDateOrRevision();
	}

	public @Nullable String getEndDateOrRevision() throws RepositoryException {
		return baseParameters.getEndDateOrRevision();
	}

	public boolean isBranchingEnabled() {
		return baseParameters.isBranchingEnabled();
	}

	protected IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return baseParameters.getCodePatternSupport();
	}

	protected IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return baseParameters.getTestCodePatternSupport();
	}

	protected IncludeExcludeRegexSupport getBranchPatternSupport() {
		return baseParameters.getBranchPatternSupport();
	}

	@Override
	public int getPollingIntervalSeconds() {
		return baseParameters.pollingIntervalSeconds;
	}
}

/*
 * Builds a treemap of changes that are not linked to issues, together with the commits that made
 * those changes. Assessed methods are reduced to their last-change timestamps, which are matched
 * against the commit history between the baseline and end commits. Commits whose repository log
 * author is the import author are then removed from the commit set, and methods last changed at an
 * import commit's timestamp are removed from the treemap input. Commits and methods are linked
 * only through equal timestamps, so the steps must run in this order: timestamps, then commits,
 * then import detection, then filtering, then the treemap.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaNoIssueRequest;
import com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TgaTreeMapService;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/unlinked-changes/treemap")
public class UnlinkedChangesTgaService extends CrossAnnotationServiceBase {

	/**
	 * Returns the {@link UnlinkedChangesWrapper} for the given project and parameters
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get unlinked commits", description = "Retrieves the commits for changes not linked to any issue.", tags = {"Test Gap Analysis", "Issues"})
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	public UnlinkedChangesWrapper getNonIssueTgaCommits(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TreemapDimensionQueryOptions treemapDimensionParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters
	) throws StorageException {
		// The GET variant, cached like the other TGA endpoints.
		return processNoIssueRequest(timeIntervalBasedParameters, coverageSourceParameters, treemapDimensionParameters);
	}

	/**
	 * Returns the {@link UnlinkedChangesWrapper} for the given project and parameters. This behaves
	 * exactly like the GET request except it supports to work around too long URLs.
	 * GET should be preferred if possible, as the GET request is cachable.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Retrieve unlinked commits", description = "Retrieves the commits for changes not linked to any issue. Is equivalent to the GET endpoint, but allows to work around too long URLs. However GET should be preferred as the GET request is cachable.", tags = {"Test Gap Analysis", "Issues"})
	public UnlinkedChangesWrapper postNonIssueTgaCommits(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TreemapDimensionQueryOptions treemapDimensionParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters
	) throws StorageException {
		// The same processing, with coverage sources read from form parameters.
		return processNoIssueRequest(timeIntervalBasedParameters, coverageSourceParameters, treemapDimensionParameters);
	}

	/**
	 * Returns the {@link UnlinkedChangesWrapper} for the given project and parameters
	 */
	private UnlinkedChangesWrapper processNoIssueRequest(
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			CoverageSourceParameterBase coverageSourceParameters,
			TreemapDimensionQueryOptions treemapDimensionParameters
	) throws StorageException {
		// Runs before any index is opened.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		TgaNoIssueRequest noIssueRequest = TgaNoIssueRequest.createRequest(
				coverageSourceParameters,
				timeIntervalParameters,
				serviceInfo
		);

		// The two flags choose which assessed methods are kept; this list feeds both the timestamp
		// collection and, after import filtering, the treemap.
		List<AssessedTgaData.AssessedMethodData> methods = noIssueRequest.fetchAndAssessData().getFilteredMethods(true, false);
		// The set removes duplicates, so several methods changed in the same commit contribute one
		// timestamp.
		Set<Long> lastChangedTimestamps = new HashSet<>();

		for (AssessedTgaData.AssessedMethodData method : methods) {
			lastChangedTimestamps.add(method.getLastChangeTimestamp());
		}

		// The returned set is newly allocated, so it can be modified on the next lines.
		Set<CommitDescriptor> lastChangeCommits = getCommitDescriptors(timeIntervalParameters, lastChangedTimestamps);
		Set<CommitDescriptor> importCommits = findImportCommits(lastChangeCommits);

		// Import commits are removed from the reported commits only after import detection has
		// used the full set.
		lastChangeCommits.removeAll(importCommits);
		// A method is dropped if its timestamp equals any import commit's timestamp; for example,
		// with an import at 500, methods at 500 and 700 leave only 700.
		List<AssessedTgaData.AssessedMethodData> finalizedMethods = methods.stream().filter(
				method -> importCommits.stream()
						.noneMatch(importCommit -> method.getLastChangeTimestamp() == importCommit.getTimestamp())).toList();

		// The treemap, state counts and ratio all use the filtered methods, so changes made only
		// by imports do not affect the ratio.
		TestGapTreeMapWrapper wrapper = getTestGapTreeMapWrapper(treemapDimensionParameters, noIssueRequest,
				finalizedMethods);

		// The wrapper copies the commit set into its own set.
		return new UnlinkedChangesWrapper(wrapper, lastChangeCommits);
	}

	/**
	 * Finds all import commits for the last method changes.
	 */
	private @NonNull Set<CommitDescriptor> findImportCommits(Set<CommitDescriptor> finalizedCommits) throws StorageException {
		// Log entries are looked up per commit in this project index.
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		Set<CommitDescriptor> importCommits = new HashSet<>();
		for (CommitDescriptor commit : finalizedCommits) {
			RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			// Every commit passed here should have a log entry; without one, the author lookup on
			// the next line would have nothing to read.
			CCSMAssert.isTrue(repositoryLogEntry != null, "Commit should have a corresponding log entry: " + commit);
			// Exact, case-sensitive equality on the author name decides whether a commit is an
			// import.
			if (repositoryLogEntry.getAuthor().equals("Melnevo import")) {
				importCommits.add(commit);
			}
		}
		return importCommits;
	}

	/**
	 * Shared by both endpoints through processNoIssueRequest; static because it uses only its
	 * arguments.
	 */
	private static @NonNull TestGapTreeMapWrapper getTestGapTreeMapWrapper(
			TreemapDimensionQueryOptions treemapDimensionParameters, TgaNoIssueRequest noIssueRequest,
			List<AssessedTgaData.AssessedMethodData> methods) throws StorageException {
		// The tree is rooted at the code root, and the layout sizes it in place to the requested
		// dimension.
		MethodBasedTreeMapNode treemap = TgaTreeMapService.createTreeMap(methods, UniformPath.codeRoot());
		new MixedTreeMapAlgorithm().layout(treemap, treemapDimensionParameters.getDimension());

		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		// Uses the request's execution-only flag, so the ratio matches what the request was
		// configured for.
		double ratio = TgaAggregationUtils.calculateRatio(noIssueRequest.isExecutionOnly(), stateCounter);

		// Also carries the request's index access commit, baseline, partitions and
		// cross-annotation projects, so the client sees the context the data came from.
		return new TestGapTreeMapWrapper(
				treemap,
				stateCounter,
				ratio,
				noIssueRequest.getIndexAccessCommit(),
				noIssueRequest.getBaselineTimestamp(),
				noIssueRequest.getPartitions(),
				noIssueRequest.getCrossAnnotationProjects()
		);
	}

	/**
	 * Retrieves the commit descriptors for the given timestamps.
	 */
	private @NonNull Set<CommitDescriptor> getCommitDescriptors(TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
																Set<Long> lastChangedTimestamps) throws StorageException {
		// The index is opened for the project's internal id from serviceInfo.
		CommitDescriptorIndex commitDescriptorIndex = getIndexLayer().openCommitDescriptorIndex(
				serviceInfo.getInternalId());

		// Both bounds are resolved against the same index instance through suppliers.
		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(() -> commitDescriptorIndex);
		CommitDescriptor baselineCommit = timeIntervalParameters.resolveBaselineCommit(() -> commitDescriptorIndex);

		// Walks the history back from the end commit, bounded by the baseline commit's timestamp;
		// commits outside this range are never matched.
		List<ParentedCommitDescriptor> commits = commitDescriptorIndex.getCommitHistory(endCommit,
				baselineCommit.getTimestamp());

		Set<CommitDescriptor> finalizedCommits = new HashSet<>();
		for (ParentedCommitDescriptor commit : commits) {
			// Matching is by timestamp only, so if two commits in the history share a matched
			// timestamp, both are kept.
			if (lastChangedTimestamps.contains(commit.getTimestamp())) {
				finalizedCommits.add(commit);
			}
		}
		return finalizedCommits;
	}

	/**
	 * Represents the unlinked changes.
	 */
	@ExportToTypeScript
	public static class UnlinkedChangesWrapper {

		/**
		 * The last change commits for the unlinked changes.
		 */
		@JsonProperty("commits")
		private final Set<CommitDescriptor> commits = new HashSet<>();

		/**
		 * The treemap data for the unlinked changes.
		 */
		@JsonProperty("treemapData")
		private final @NonNull TestGapTreeMapWrapper treemapData;

		/**
		 * Commits are copied into the final field's set, so later changes to the caller's set do
		 * not affect this wrapper; treemapData is stored as passed.
		 */
		public UnlinkedChangesWrapper(@NonNull TestGapTreeMapWrapper treemapData, Set<CommitDescriptor> commits) {
			this.treemapData = treemapData;
			this.commits.addAll(commits);
		}
	}


}

/*
 * Serves a REST endpoint that sorts the code branches of one file into covered and uncovered
 * lists. getBranchCoverage strips an architecture prefix and answers ignored paths with an empty
 * result. Otherwise loadCoverage merges line coverage over the chosen partitions at the requested
 * commit, reads the file's branches from the token element index, narrows them for some C++ paths,
 * and asks a converter for each branch whether it is covered. BranchCoverageInfo and
 * CodeBranchInfo are the JSON shapes of the answer, and both lists are sorted so the output order
 * does not depend on the order in which branches were found.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testcoverage.BranchCoverageToCoverableLinesAdjuster;
import com.melnevo.index.testcoverage.CoverableBranchAnalyzer;
import com.melnevo.index.testcoverage.LineCoverageToBranchCoverageConverter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides access to branch coverage of individual files.
 */
@Path("api/projects/{project}/branch-coverage")
public class BranchCoverageService extends CoverageServiceBase {

	/**
	 * Returns the branch coverage for the element with the given path.
	 *
	 * @throws SolmeRioException upon other issues.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get branch coverage", description = "Returns the branch coverage data for an element.", responses = {
			@ApiResponse(responseCode = "204", description = "No branch coverage is available for the given uniformPath.")
	}, tags = {
			"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BranchCoverageInfo getBranchCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit) throws SolmeRioException {
		// Architecture paths are mapped back to the plain code path so the coverage and token
		// lookups below use the same key.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		// Ignored files get two empty lists rather than null.
		if (isPathIgnoredForCoverage(uniformPath)) {
			return new BranchCoverageInfo();
		}
		return loadCoverage(uniformPath, partitions, determineHistoryOption(commit));
	}

	private BranchCoverageInfo loadCoverage(UniformPath uniformPath, List<String> partitions,
			HistoryAccessOption historyAccessOption) throws SolmeRioException {
		LineCoverageInfo lineCoverageInfo = loadAndMergeCoverageData(uniformPath, partitions, historyAccessOption,
				false);
		// Without this the file would have no coverage to compare against; with it the branches
		// are still listed and classified against coverage that has no covered lines.
		if (lineCoverageInfo == null) {
			// Fall back to coverage info without any covered lines if no coverage was found.
			lineCoverageInfo = new LineCoverageInfo(-1L, false);
		}

		TokenElementIndex tokenElementIndex = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				historyAccessOption);
		TokenElementInfo elementInfo = tokenElementIndex.getValue(uniformPath);
		// A path unknown to the token element index returns null, which JAX-RS sends as an empty
		// 204 response.
		if (elementInfo == null) {
			return null;
		}
		CoverableBranchAnalyzer analyzer = new CoverableBranchAnalyzer();
		// The branch list comes from analysing the stored token element and does not depend on the
		// coverage loaded above.
		List<CodeBranch> codeBranches = CoverableBranchAnalyzer.getBranchInfo(elementInfo).getCodeBranches();
		// Where the C++ coverable-volume filter applies, the branches are first narrowed using the
		// line coverage, so the converter and the result only see the remaining branches.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath.toString())) {
			codeBranches = BranchCoverageToCoverableLinesAdjuster.filterCoverableBranches(codeBranches, lineCoverageInfo);
		}

		LineCoverageToBranchCoverageConverter converter = new LineCoverageToBranchCoverageConverter(lineCoverageInfo,
				codeBranches);

		BranchCoverageInfo result = new BranchCoverageInfo();

		// Each branch lands in exactly one of the two lists, decided by the converter built from
		// the same line coverage and branch list.
		for (CodeBranch branch : codeBranches) {
			CodeBranchInfo converted = new CodeBranchInfo(branch);
			if (converter.isBranchCovered(branch)) {
				result.coveredBranches.add(converted);
			} else {
				result.uncoveredBranches.add(converted);
			}
		}
		result.coveredBranches.sort(CodeBranchInfo.STABLE_COMPARATOR);
		result.uncoveredBranches.sort(CodeBranchInfo.STABLE_COMPARATOR);
		return result;
	}

	/** Root object for branch coverage information of a file. */
	@ExportToTypeScript
	public static class BranchCoverageInfo {

		/** Covered branches. */
		@JsonProperty("coveredBranches")
		private final List<CodeBranchInfo> coveredBranches = new ArrayList<>();

		/** Uncovered branches. */
		@JsonProperty("uncoveredBranches")
		private final List<CodeBranchInfo> uncoveredBranches = new ArrayList<>();
	}

	/** Represents a code branch. */
	@ExportToTypeScript
	public static class CodeBranchInfo {

		/** Comparator for sorting code branch information in a stable way. */
		private static final Comparator<CodeBranchInfo> STABLE_COMPARATOR = Comparator
				.comparingInt((CodeBranchInfo value) -> value.startLine)
				.thenComparingInt(value -> value.endLine)
				.thenComparing(value -> value.decision, Comparator.nullsFirst(Comparator.naturalOrder()));

		@JsonProperty("startLine")
		private final int startLine;

		@JsonProperty("endLine")
		private final int endLine;

		/**
		 * Null when the branch has no decision text; the comparator orders such branches before
		 * those that have one.
		 */
		@JsonProperty("decision")
		private final @Nullable String decision;

		/** Create from common code branch. */
		private CodeBranchInfo(CodeBranch branch) {
			this.startLine = branch.getStartLine();
			this.endLine = branch.getStartLine();
			this.decision = branch.getDecision();
		}

		/** Create from individual values, used for deserialization. */
		@JsonCreator
		private CodeBranchInfo(@JsonProperty("startLine") int startLine, @JsonProperty("endLine") int endLine,
				@JsonProperty("decision") String decision) {
			// Values are stored as given; this constructor serves Jackson and is not the one
			// loadCoverage uses.
			this.startLine = startLine;
			this.endLine = endLine;
			this.decision = decision;
		}
	}
}

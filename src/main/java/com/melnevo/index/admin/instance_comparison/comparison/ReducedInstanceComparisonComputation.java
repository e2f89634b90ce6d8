package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.util.List;
import java.util.Map;

/**
 * Summary of an {@link InstanceComparisonComputation}: the global results in full, of the project results only the
 * contributors.
 *
 * @param id                           the comparison ID
 * @param status                       the status
 * @param options                      the options
 * @param remoteInstanceName           the name of the remote instance
 * @param remoteInstanceMelnevoVersion the version of the remote instance
 * @param processedProjects            the compared projects
 * @param globalResults                the results of the global contributors
 * @param contributorsByProject        the contributors with results, by project
 * @param createdOn                    when the comparison was requested
 * @param error                        the error if the computation failed
 */
public record ReducedInstanceComparisonComputation(@JsonProperty("id") String id,
		@JsonProperty("status") EInstanceComparisonStatus status,
		@JsonProperty("options") InstanceComparisonComputationOptions options,
		@JsonProperty("remoteInstanceName") String remoteInstanceName,
		@JsonProperty("remoteInstanceMelnevoVersion") String remoteInstanceMelnevoVersion,
		@JsonProperty("processedProjects") List<String> processedProjects,
		@JsonProperty("globalResults") List<InstanceComparisonResultBase> globalResults,
		@JsonProperty("contributorsByProject") Map<String, List<String>> contributorsByProject,
		@JsonProperty("createdOn") long createdOn, @JsonProperty("error") String error) {
}

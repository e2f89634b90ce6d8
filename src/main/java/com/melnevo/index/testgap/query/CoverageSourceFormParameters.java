package com.melnevo.index.testgap.query;

import java.util.List;


import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.FormParam;

/** The coverage sources of a test gap request, as form parameters of a POST body. */
public class CoverageSourceFormParameters extends CoverageSourceParameterBase {

	/** The partitions. */
	@FormParam("partitions")
	@Parameter(description = "The coverage partitions to use.")
	private List<String> partitions;

	/** Whether all partitions are used. */
	@FormParam("all-partitions")
	@Parameter(description = "Whether all coverage partitions are used.")
	private boolean allPartitions;

	/** The patterns of the cross-annotation projects. */
	@FormParam("cross-annotation-project-patterns")
	@Parameter(description = "Patterns of the projects whose coverage is used as well.")
	private List<String> crossAnnotationProjectPatterns;

	/** {@inheritDoc} */
	@Override
	protected List<String> getRawPartitions() {
		return partitions;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isRawAllPartitions() {
		return allPartitions;
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getRawCrossAnnotationProjectPatterns() {
		return crossAnnotationProjectPatterns;
	}
}

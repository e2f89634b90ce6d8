/*
 * Helpers shared by the test prioritization and test minimization APIs. One rejects requests whose
 * end commit must be processed but is not yet. The other builds the prioritization strategy: it
 * registers the preprocessing steps that load covered methods, changed methods and test durations
 * through the data retriever, creates the strategy chosen in the request options, and lets it load
 * its extra data for the selected tests before any ordering.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadAllCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadChangedAsCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;
import com.melnevo.service.testimpact.prioritization.strategies.AdditionalCoveragePerTimePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.CheapAdditionalCoveragePerTimePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.FullyRandomPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.NoPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.RandomButImpactedFirstPrioritizationStrategy;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Constructor;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for Test-Prioritization and Test-Minimization APIs to share internal
 * methods.
 */
public abstract class TestReductionApiBase extends ApiBase {

	/**
	 * Throws if the request demands a processed commit and the requested commit has
	 * not been processed yet.
	 */
	protected static void ensureCommitIsProcessed(TiaRequestOptions requestOptions, TiaDataRetriever dataRetriever)
			throws StorageException {
		// The check applies only when the request sets ensureProcessed; otherwise an unprocessed
		// commit is accepted and the request answers from the available data.
		if (requestOptions.isEnsureProcessed() && !dataRetriever.isRequestedCommitProcessed()) {
			// Responds with HTTP 412 Precondition Failed and names the requested end commit.
			throw new WebApplicationException(
					"The requested commit " + requestOptions.getEndCommit() + " has not been processed yet!",
					Response.Status.PRECONDITION_FAILED);
		}
	}

	/** Initializes the test prioritization infrastructure */
	protected static ITestPrioritizationStrategy initTestPrioritizationStrategy(TiaDataRetriever dataRetriever,
			TiaRequestOptions requestOptions, TestPrioritizationData testPrioritizationData,
			MinimizationProgressCallback progressCallback) throws StorageException {
		PreprocessingStepManager preprocessingStepManager = new PreprocessingStepManager();
		// Steps must be registered before loadFurtherData, since the strategy obtains its data
		// through this manager.
		registerStepsToManager(preprocessingStepManager, dataRetriever);
		ITestPrioritizationStrategy prioritizationStrategy = createPrioritizationStrategy(
				requestOptions.getPrioritizationStrategy(), progressCallback);
		// Only the selected tests are preprocessed, and the ordering methods called later on this
		// strategy depend on that data.
		prioritizationStrategy.loadFurtherData(preprocessingStepManager, testPrioritizationData.getSelectedTests());
		return prioritizationStrategy;
	}

	private static void registerStepsToManager(PreprocessingStepManager preprocessingStepManager,
			TiaDataRetriever dataRetriever) {
		preprocessingStepManager.registerStep(new LoadAllCoveredMethodsStep(dataRetriever));
		preprocessingStepManager.registerStep(new LoadChangedAsCoveredMethodsStep(dataRetriever));
		preprocessingStepManager.registerStep(new LoadTestDurationStep(dataRetriever));
	}

	/** Creates an instance of a prioritization strategy implementation */
	@VisibleForTesting
	public static ITestPrioritizationStrategy createPrioritizationStrategy(
			ETestPrioritizationStrategy prioritizationStrategyType,
			MinimizationProgressCallback progressCallback) {
		try {
			// The switch expression has no default branch, so it must stay exhaustive over the
			// enum; a null strategy type throws NullPointerException here.
			Class<? extends ITestPrioritizationStrategy> strategy = switch (prioritizationStrategyType) {
				case NONE -> NoPrioritizationStrategy.class;
				case FULLY_RANDOM -> FullyRandomPrioritizationStrategy.class;
				case RANDOM_BUT_IMPACTED_FIRST -> RandomButImpactedFirstPrioritizationStrategy.class;
				case ADDITIONAL_COVERAGE_PER_TIME -> AdditionalCoveragePerTimePrioritizationStrategy.class;
				case CHEAP_ADDITIONAL_COVERAGE_PER_TIME ->
					CheapAdditionalCoveragePerTimePrioritizationStrategy.class;
			};
			// Each strategy class needs a declared constructor taking exactly one
			// MinimizationProgressCallback.
			Constructor<? extends ITestPrioritizationStrategy> constructor = strategy
					.getDeclaredConstructor(MinimizationProgressCallback.class);
			return constructor.newInstance(progressCallback);
		} catch (ReflectiveOperationException e) {
			// A missing constructor, failed access or an exception thrown inside the constructor
			// (wrapped as InvocationTargetException) all surface as HTTP 500.
			throw new InternalServerErrorException("Test prioritization failed", e);
		}
	}

}

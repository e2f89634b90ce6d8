/*
 * Maps entity types and index names to metric schema retrievers backed by the given project
 * storage system. The type map is filled once in the constructor with a fixed schema index name
 * for each entity type. The name map starts empty and caches one retriever for each requested
 * index name. Lookup by type asserts that the type is registered; lookup by name never fails and
 * creates a retriever on first use.
 */
package org.solmerio.engine.index.resource.metrics;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Constructs instances of metric schema retrievers based on explicitly given index names or entity types 
 */
public class MetricSchemaRetrieverFactory {

	/**
	 * Filled completely in the constructor and only read afterwards; types that share an index
	 * name, such as CODE and ARCHITECTURE, still get separate retriever instances.
	 */
	private final Map<UniformPath.EType, IMetricSchemaRetriever> schemaRetriever;
	/**
	 * Lazily filled cache for createForType(String); it is a plain HashMap with no synchronization
	 * around the check-then-put.
	 */
	private final Map<String, IMetricSchemaRetriever> indexSchemaRetriever;
	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Constructs a new factory and initializes any necessary state 
	 */
	public MetricSchemaRetrieverFactory(@NonNull ProjectStorageSystem projectStorageSystem) {
		CCSMAssert.isNotNull(projectStorageSystem);
		
		this.projectStorageSystem = projectStorageSystem;
		
		indexSchemaRetriever = new HashMap<String, IMetricSchemaRetriever>();
		
		schemaRetriever = new HashMap<UniformPath.EType, IMetricSchemaRetriever>();
		schemaRetriever.put(UniformPath.EType.CODE, new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever("metric-schema", projectStorageSystem));
		schemaRetriever.put(UniformPath.EType.ARCHITECTURE, new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever("metric-schema", projectStorageSystem));
		schemaRetriever.put(UniformPath.EType.TEST_EXECUTION, new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever("test-execution-metric-schema", projectStorageSystem));
		schemaRetriever.put(UniformPath.EType.SPEC_ITEM, new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever("work-item-metrics-schema", projectStorageSystem));
		// Execution units get an EmptySchemaRetriever instead of one backed by a schema index.
		schemaRetriever.put(UniformPath.EType.EXECUTION_UNIT, new IMetricSchemaRetriever.EmptySchemaRetriever());
		schemaRetriever.put(UniformPath.EType.NON_CODE, new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever("process-metric-schema", projectStorageSystem));
		schemaRetriever.put(UniformPath.EType.TEST_IMPLEMENTATION, new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever("test-execution-metric-schema", projectStorageSystem));
		
	}

	/**
	 * Any EType not put into the map in the constructor makes get return null, so the assertion
	 * fails and names that type.
	 */
	public IMetricSchemaRetriever createForType(UniformPath.EType entityType) {
		IMetricSchemaRetriever result = this.schemaRetriever.get(entityType);
		CCSMAssert.isNotNull(result,  String.format("No valid metric retriever for entity type %s", entityType));
		return result;
		
	}
	
	public IMetricSchemaRetriever createForType(String indexName) {
		IMetricSchemaRetriever result = this.indexSchemaRetriever.get(indexName);
		// On a cache miss, a retriever for the name is created and stored, so a second call with
		// the same name returns the identical instance.
		if(result == null) {
			result = new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(indexName, projectStorageSystem);
			this.indexSchemaRetriever.put(indexName, result);
		}
		return result;
		
	}
	
}

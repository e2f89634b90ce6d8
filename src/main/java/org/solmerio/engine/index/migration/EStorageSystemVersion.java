package org.solmerio.engine.index.migration;

/**
 * Versions of the managed LevelDB storage system.
 */
public enum EStorageSystemVersion {
	/** Storage System version 93. */
	STORAGE_SYSTEM_V93,
	/**
	 * Storage System version 94 used since {@code VCSEntryRevisionInfo} contains
	 * branch information.
	 */
	STORAGE_SYSTEM_V94,

	/**
	 * Storage System version 95 used since Class Deltas no longer contain the
	 * uniformPath
	 */
	STORAGE_SYSTEM_V95,

	/** Storage System version 96 used since file content indexing is introduced */
	STORAGE_SYSTEM_V96,

	/** Storage System version 97 used since new assessment */
	STORAGE_SYSTEM_V97,

	/**
	 * Storage System version 98 for reintroduction of Test Coverage
	 */
	STORAGE_SYSTEM_V98,

	/** Storage System version 99 for the original format of AgitatoR's aggregated SBFL reports. */
	STORAGE_SYSTEM_V99,

	/** Storage System version 100 for improved AgitatoR reports. */
	STORAGE_SYSTEM_V100,

	/** Storage System version 101 for AgitatoR partition results. */
	STORAGE_SYSTEM_V101,

	/** Storage System version 102 for the MUTATION DELTA ID to Branch mapping. */
	STORAGE_SYSTEM_V102,

	/**
	 * Storage System version 103 for improved Agitator summary storage.
	 */
	STORAGE_SYSTEM_V103,

	/**
	 * Storage System version 104 to switch to storage option BRANCHED for existing stores.
	 * See {@code AddStorageOptionsMigrator}
	 */
	STORAGE_SYSTEM_V104,

	/**
	 * Storage System version 105 removed store JIRA_FIELD_VALUES_PER_PROJECT and overwrote existing entries in store
	 * JIRA_ENTRIES. Old values are stored as revision -1 in JIRA_ENTRIES, but uniform paths are lost. See
	 * {@code RemoveJiraFieldValuesStore01Migration} for details.
	 */
	STORAGE_SYSTEM_V105,

	/**
	 * Storage System version 106 to create the merged stores for dynatrace, webtrace and jfr ingestion.
	 */
	STORAGE_SYSTEM_V106,

	/**
	 * Storage System version 107 to create the MetricListener index data layout store.
	 */
	STORAGE_SYSTEM_V107,

	/**
	 * Storage System version 108 to create the coverage sessions store.
	 */
	STORAGE_SYSTEM_V108,

	/**
	 * Storage System version 109 to 'evolve' the storage system to make the uniform path optional in store
	 * IMPACTED_ELEMENTS. See {@code AddUnmapperToImpactedElements02Migration}.
	 */
	STORAGE_SYSTEM_V109,

	/**
	 * Storage System version 110 to create the testwise coverage sessions store.
	 */
	STORAGE_SYSTEM_V110,

	/** Storage System version 111 to create the UPDATE_STATE store for different processor types. */
	STORAGE_SYSTEM_V111,

	/** Storage System version 112 to introduce a status field to ext tool upload sessions. */
	STORAGE_SYSTEM_V112,

	/** Storage System version 113 to recalculate the head commit pointer for every branch. */
	STORAGE_SYSTEM_V113,

	/** Storage System version 114 to migrate the (SBFL) AgitatoR reports to the new report format. **/
	STORAGE_SYSTEM_V114,

	/** Storage System version 115 to add header comments to version control timeline stores for HTML exports. **/
	STORAGE_SYSTEM_V115,

	/** Storage System version 116 to switch iteration default group behaviour, storage migration only adds trailing default data. **/
	STORAGE_SYSTEM_V116,

	/** Storage System version 117 to remove header comments from version control timeline stores. **/
	STORAGE_SYSTEM_V117,

	/** Storage System version 118 to remove header comments from version control timeline stores. **/
	STORAGE_SYSTEM_V118,

	/** Storage System version 119 to replace ADDITIONAL_TEST_GAP_METRIC_FINDINGS and
	 * ADDITIONAL_TEST_GAP_METRIC_FINDINGS_DELTAS. **/
	STORAGE_SYSTEM_V119,

	/** Storage System version 120 to replace ADDITIONAL_TEST_GAP_METRIC_FINDINGS and
	 * ADDITIONAL_TEST_GAP_METRIC_FINDINGS_DELTAS. **/
	STORAGE_SYSTEM_V120,

	/** Storage System version 121 to create the testwise finding state store. **/
	STORAGE_SYSTEM_V121,

	/** Storage System version 122 to create the store with metrics execution timestamps. **/
	STORAGE_SYSTEM_V122,

	/** Storage System version 123 to add exclusion patterns to findings for non-code artifact categories (security and infrastructure findings). **/
	STORAGE_SYSTEM_V123,

	/** Storage System version 124: Re-initialize the finding state stores so that their layout supports data retention check. */
	STORAGE_SYSTEM_V124,

	/** Storage System version 125: Re-initialize the finding state stores so that their layout supports commit layering. */
	STORAGE_SYSTEM_V125,

	/** Storage System version 126: Recalculate the head commit pointers. */
	STORAGE_SYSTEM_V126,

	/** Storage System version 127: Remove the useless finding_ids store if empty */
	STORAGE_SYSTEM_V127,

	/** Storage System version 128: Re-initialize the Test Gap stores so that their layout supports commit layering. */
	STORAGE_SYSTEM_V128,

	/** Storage System version 129: testwise finding state is persisted in a real store on disk. */
	STORAGE_SYSTEM_V129,

	/** Storage System version 130: Provide the legacy id -> guid mapping if available and update the guid in the Test Gap stores. */
	STORAGE_SYSTEM_V130,

	/** Storage System version 131: Recalculate all derived fields of MetricInfo instances in the revision store. */
	STORAGE_SYSTEM_V131,
	
	/**
	 * Storage System version 132: Re-initialize the Test Impact stores so that their layout supports commit layering.
	 */
	STORAGE_SYSTEM_V132,
	/**
	 * Storage System version 133: Recalculate all derived fields of Jira state changes in the Jira data layout store.
	 */
	STORAGE_SYSTEM_V133,

	/** Storage System version 134: Add GUID column to the FINDING_IDS store. */
	STORAGE_SYSTEM_V134,
	
	/** Storage System version 135: Added CONTEXT findings field value. */
	STORAGE_SYSTEM_V135;

	/** The current version, i.e. the last declared one. */
	public static final EStorageSystemVersion CURRENT_VERSION = values()[values().length - 1];
}

package org.solmerio.engine.service.api;

/**
 * Contains the names of all tags that can be assigned to service methods to
 * structure the generated Swagger API documentation.
 */
public class Tags {

	/** General API related information. */
	public static final String API = "API";

	/** Administration of physical Melnevo instances. */
	public static final String ADMINISTRATION = "Administration";

	/** Architectures. */
	public static final String ARCHITECTURE = "Architecture";

	/** Analysis profiles. */
	public static final String ANALYSIS_PROFILES = "Analysis profiles";

	/** Audit analysis. */
	public static final String AUDIT = "Audit";

	/** Profile avatars. */
	public static final String AVATARS = "Avatars";

	/** Backup controlling. */
	public static final String BACKUP = "Backup";

	/** Endpoints returning (status) badges. */
	public static final String BADGE = "Badge";

	/** Controlling baseline behavior. */
	public static final String BASELINES = "Baselines";

	/** Code usage analysis. */
	public static final String CODE_USAGE = "Code Usage";

	/** Administration of Melnevo connectors. */
	public static final String CONNECTORS = "Connectors";

	/** Dashboards related endpoints. */
	public static final String DASHBOARDS = "Dashboards";

	/** Debugging, e.g. to diagnose resource issues. */
	public static final String DEBUGGING = "Debugging";

	/**
	 * Where to find changes/deltas between commits.
	 */
	public static final String DELTA = "Delta";

	/** Announcement of arbitrary events. */
	public static final String EVENT_ANNOUNCEMENT = "Event Announcement";

	/**
	 * External analysis engines.
	 */
	public static final String EXTERNAL_ANALYSIS = "External Analysis";

	/**
	 * External metrics data.
	 */
	public static final String EXTERNAL_METRICS = "External Metrics";

	/**
	 * External storage backends.
	 */
	public static final String EXTERNAL_STORAGE_BACKENDS = "External Storage Backends";

	/**
	 * Credentials for external servers/services.
	 */
	public static final String EXTERNAL_CREDENTIALS = "External Accounts";

	/**
	 * Findings.
	 */
	public static final String FINDINGS = "Findings";

	/** Controlling user groups. */
	public static final String GROUPS = "Groups";

	/** Endpoints allowing to compare two physical Melnevo instances. */
	public static final String INSTANCE_COMPARISON = "Instance Comparison";

	/** Issues. */
	public static final String ISSUES = "Issues";

	/**
	 * Controlling and retrieving current Melnevo licenses.
	 */
	public static final String LICENSE = "License";

	/** Logging. */
	public static final String LOGGING = "Logging";

	/** General endpoints not in another category. */
	public static final String MISC = "Miscellaneous";

	/** Creating and working with merge requests. */
	public static final String MERGE_REQUESTS = "Merge Requests";

	/** General metrics-related endpoints, except dashboards. */
	public static final String METRICS = "Metrics";

	/**
	 * Endpoints for technical monitoring of the physical Melnevo instance.
	 */
	public static final String MONITORING = "Monitoring";

	/**
	 * Checking/assigning user permissions.
	 */
	public static final String PERMISSIONS = "Permission";

	/**
	 * Pre-commit analysis.
	 */
	public static final String PRE_COMMIT = "Pre-Commit";

	/**
	 * Anything which references or creates projects in Melnevo.
	 */
	public static final String PROJECT = "Project";

	/**
	 * Reports and exports.
	 */
	public static final String REPORTING = "Reporting";

	/** Repositories. */
	public static final String REPOSITORIES = "Repositories";

	/**
	 * Specification items, i.e. natural text requirements.
	 */
	public static final String SPEC_ITEMS = "Specification Items";

	/** SAP specific analyses. */
	public static final String SAP = "SAP";

	/** Matlab/Simulink specific analyses. */
	public static final String SIMULINK = "Simulink";

	/** Slides. */
	public static final String SLIDE = "Slides";

	/** Stored queries. */
	public static final String STORED_QUERIES = "Stored Queries";

	/** Creating, updating and retrieving source code. */
	public static final String SOURCE_CODE = "Source Code";

	/**
	 * Support requests.
	 */
	public static final String SUPPORT_REQUEST = "Support Request";

	/** Basic information about a physical Melnevo instance. */
	public static final String SYSTEM = "System";

	/**
	 * Melnevo tasks.
	 */
	public static final String TASKS = "Tasks";

	/**
	 * Working with test coverage.
	 */
	public static final String TEST_COVERAGE = "Test Coverage";

	/**
	 * Tests and their results.
	 */
	public static final String TESTS = "Tests";

	/**
	 * Test gap analysis.
	 */
	public static final String TEST_GAP = "Test Gap Analysis";

	/**
	 * Test intelligence.
	 */
	public static final String TEST_INTELLIGENCE = "Test Intelligence";

	/**
	 * Treemaps.
	 */
	public static final String TREEMAP = "Treemap";

	/** Creating/controlling user accounts. */
	public static final String USERS = "Users";

	/** Voting connectors. */
	public static final String VOTING_CONNECTORS = "Voting Connectors";
}

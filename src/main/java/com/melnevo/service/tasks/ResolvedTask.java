/*
 * Task subclass that carries User objects resolved from the author, assignee and updater names,
 * plus counts of open, resolved and blacklisted findings. One constructor copies a Task and
 * derives these values from finding lists. The Jackson constructor instead takes them as given
 * from serialized properties. resolve() maps a list of tasks, looking up each task's finding lists
 * by task ID.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.CodeSnippet;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link Task} with references to {@link User}s resolved where possible.
 *
 * <p>
 * Additionally, the task contains information about the number of open, resolved and blacklisted findings.
 * </p>
 */
@ExportToTypeScript
public class ResolvedTask extends Task {

	private static final long serialVersionUID = 1L;

	/**
	 * Property names used by the JSON constructor. They must match the literal names on the field
	 * annotations below, or a serialized object would not read back.
	 */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";
	private static final String RESOLVED_ASSIGNEE_PROPERTY = "resolvedAssignee";
	private static final String RESOLVED_UPDATED_BY_PROPERTY = "resolvedUpdatedBy";
	private static final String OPEN_FINDINGS_COUNT_PROPERTY = "openFindingsCount";
	private static final String RESOLVED_FINDINGS_COUNT_PROPERTY = "resolvedFindingsCount";
	private static final String BLACKLISTED_FINDINGS_COUNT_PROPERTY = "blacklistedFindingsCount";

	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/**
	 * The only resolved user that is marked as possibly null.
	 */
	@JsonProperty("resolvedAssignee")
	private final @Nullable User resolvedAssignee;

	@JsonProperty("resolvedUpdatedBy")
	private final User resolvedUpdatedBy;

	@JsonProperty("openFindingsCount")
	private final long openFindingsCount;
	@JsonProperty("resolvedFindingsCount")
	private final long resolvedFindingsCount;
	@JsonProperty("blacklistedFindingsCount")
	private final long blacklistedFindingsCount;

	public ResolvedTask(Task task, UserAliasLookup userAliasLookup,
			List<TrackedFinding> nonBlacklistedFindings, List<TrackedFinding> blacklistedFindings) {
		super(task);

		// Reads the author, assignee and updater from the task just copied by super(task).
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
		resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		resolvedUpdatedBy = userAliasLookup.resolveUserAndSanitize(getUpdatedBy());

		blacklistedFindingsCount = blacklistedFindings.size();
		// Only non-blacklisted findings count as resolved or open, by whether they are still
		// alive; blacklisted ones are counted apart. With 5 non-blacklisted findings, 2 not alive,
		// and 4 blacklisted, the counts are resolved 2, open 3 and blacklisted 4.
		resolvedFindingsCount = nonBlacklistedFindings.stream().filter(finding -> !finding.isAlive()).count();
		openFindingsCount = nonBlacklistedFindings.size() - resolvedFindingsCount;
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public ResolvedTask(@JsonProperty("id") int id, @JsonProperty("subject") String subject, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("assignee") String assignee,
			@JsonProperty("created") Long created, @JsonProperty("updated") Long updated,
			@JsonProperty("status") ETaskStatus status, @JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") Collection<String> tags, @JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY) User resolvedAssignee,
			@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY) User resolvedUpdatedBy,
			@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY) long openFindingsCount,
			@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY) long resolvedFindingsCount,
			@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY) long blacklistedFindingsCount,
			@JsonProperty("lastStatusUpdate") Long lastStatusUpdate,
			@JsonProperty("codeSnippets") Collection<CodeSnippet> codeSnippets

	) {
		// A missing findings property becomes an empty list; the other arguments are passed on as
		// they are.
		super(id, subject, author, description, assignee, created, updated, status, resolution,
				Optional.ofNullable(findings).orElse(new ArrayList<>()), tags, lastStatusUpdate, codeSnippets
		);

		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedUpdatedBy = resolvedUpdatedBy;
		this.blacklistedFindingsCount = blacklistedFindingsCount;
		this.resolvedFindingsCount = resolvedFindingsCount;
		this.openFindingsCount = openFindingsCount;
	}

	public long getOpenFindingsCount() {
		return openFindingsCount;
	}

	/**
	 * A task ID missing from either map gets an empty list, so that count is 0 for that task. The
	 * output list follows the input order.
	 */
	public static List<ResolvedTask> resolve(List<? extends Task> tasks, UserAliasLookup userAliasLookup,
			Map<Integer, List<TrackedFinding>> taskIdToBlacklistedFindings,
			Map<Integer, List<TrackedFinding>> taskIdToNonBlacklistedFindings) {
		return CollectionUtils.map(tasks, task -> {
			List<TrackedFinding> nonBlacklistedFindings = taskIdToNonBlacklistedFindings
					.getOrDefault(task.getId(), CollectionUtils.emptyList());
			List<TrackedFinding> blacklistedFindings = taskIdToBlacklistedFindings
					.getOrDefault(task.getId(), CollectionUtils.emptyList());
			return new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings, blacklistedFindings);
		});
	}
}

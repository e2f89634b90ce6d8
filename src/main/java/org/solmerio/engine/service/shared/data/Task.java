package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A task of a project: a piece of work with subject, description, assignee,
 * status and resolution, the findings it addresses and a list of comments.
 */
public class Task implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The ID of the task. */
	@JsonProperty("id")
	private int id;

	/** The subject. */
	@JsonProperty("subject")
	private String subject;

	/** The user name of the author. */
	@JsonProperty("author")
	private String author;

	/** The description. */
	@JsonProperty("description")
	private String description;

	/** The user name of the assignee (may be null). */
	@JsonProperty("assignee")
	private String assignee;

	/** Creation time in milliseconds. */
	@JsonProperty("created")
	private Long created;

	/** Time of the last update in milliseconds. */
	@JsonProperty("updated")
	private Long updated;

	/** The user name of the user who updated the task last. */
	@JsonProperty("updatedBy")
	private String updatedBy;

	/** The status. */
	@JsonProperty("status")
	private ETaskStatus status;

	/** The resolution. */
	@JsonProperty("resolution")
	private ETaskResolution resolution;

	/** The findings addressed by the task. */
	@JsonProperty("findings")
	private List<FindingIdWithBranch> findings;

	/** The tags. */
	@JsonProperty("tags")
	private List<String> tags;

	/** The comments (may be null). */
	@JsonProperty("comments")
	private List<Comment> comments;

	/** Time of the last status change in milliseconds. */
	@JsonProperty("lastStatusUpdate")
	private Long lastStatusUpdate;

	/** The code snippets attached to the task. */
	@JsonProperty("codeSnippets")
	private List<CodeSnippet> codeSnippets;

	/** Constructor. */
	@JsonCreator
	public Task(@JsonProperty("id") int id, @JsonProperty("subject") String subject,
			@JsonProperty("author") String author, @JsonProperty("description") String description,
			@JsonProperty("assignee") String assignee, @JsonProperty("created") Long created,
			@JsonProperty("updated") Long updated, @JsonProperty("status") ETaskStatus status,
			@JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") Collection<String> tags, @JsonProperty("lastStatusUpdate") Long lastStatusUpdate,
			@JsonProperty("codeSnippets") Collection<CodeSnippet> codeSnippets) {
		this.id = id;
		this.subject = subject;
		this.author = author;
		this.description = description;
		this.assignee = assignee;
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.resolution = resolution;
		this.findings = copyOrEmpty(findings);
		this.tags = copyOrEmpty(tags);
		this.lastStatusUpdate = lastStatusUpdate;
		this.codeSnippets = copyOrEmpty(codeSnippets);
	}

	/** Copy constructor. */
	public Task(Task other) {
		this(other.id, other.subject, other.author, other.description, other.assignee, other.created, other.updated,
				other.status, other.resolution, other.findings, other.tags, other.lastStatusUpdate, other.codeSnippets);
		this.updatedBy = other.updatedBy;
		if (other.comments != null) {
			this.comments = new ArrayList<>(other.comments);
		}
	}

	/** Returns a modifiable copy of the given collection or an empty list for null. */
	private static <T> List<T> copyOrEmpty(Collection<T> collection) {
		if (collection == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(collection);
	}

	/** Adds a comment and returns it. */
	public Comment addComment(String author, long date, String text, boolean isChangeComment) {
		Comment comment = new Comment(author, date, text, isChangeComment);
		if (comments == null) {
			comments = new ArrayList<>();
		}
		comments.add(comment);
		return comment;
	}

	/** Returns the IDs of the findings addressed by the task. */
	@JsonIgnore
	public List<String> getFindingIds() {
		List<String> findingIds = new ArrayList<>();
		for (FindingIdWithBranch finding : findings) {
			findingIds.add(finding.getFindingId());
		}
		return findingIds;
	}

	/** @see #id */
	public int getId() {
		return id;
	}

	/** @see #id */
	public void setId(int id) {
		this.id = id;
	}

	/** @see #subject */
	public String getSubject() {
		return subject;
	}

	/** @see #author */
	public String getAuthor() {
		return author;
	}

	/** @see #author */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** @see #assignee */
	public String getAssignee() {
		return assignee;
	}

	/** @see #created */
	public Long getCreated() {
		return created;
	}

	/** @see #created */
	public void setCreated(Long created) {
		this.created = created;
	}

	/** @see #updated */
	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	/** @see #updatedBy */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/** @see #updatedBy */
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/** @see #status */
	public ETaskStatus getStatus() {
		return status;
	}

	/** @see #status */
	public void setStatus(ETaskStatus status) {
		this.status = status;
	}

	/** @see #resolution */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** @see #resolution */
	public void setResolution(ETaskResolution resolution) {
		this.resolution = resolution;
	}

	/** @see #findings */
	public List<FindingIdWithBranch> getFindings() {
		return findings;
	}

	/** @see #findings */
	public void setFindings(List<FindingIdWithBranch> findings) {
		this.findings = findings;
	}

	/** @see #tags */
	public List<String> getTags() {
		return tags;
	}

	/** @see #comments */
	public List<Comment> getComments() {
		return comments;
	}

	/** @see #comments */
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	/** @see #lastStatusUpdate */
	public Long getLastStatusUpdate() {
		return lastStatusUpdate;
	}

	/** @see #lastStatusUpdate */
	public void setLastStatusUpdate(Long lastStatusUpdate) {
		this.lastStatusUpdate = lastStatusUpdate;
	}

	/** A comment on a task. */
	public static class Comment implements Serializable {

		/** Version of serialized instances of this class. */
		private static final long serialVersionUID = 1;

		/** The user name of the author. */
		@JsonProperty("author")
		private final String author;

		/** The time of the comment in milliseconds. */
		@JsonProperty("date")
		private final long date;

		/** The text. */
		@JsonProperty("text")
		private final String text;

		/** Whether the comment documents a change of the task (and was not written by a user). */
		@JsonProperty("changeComment")
		private final boolean changeComment;

		/** Constructor. */
		@JsonCreator
		public Comment(@JsonProperty("author") String author, @JsonProperty("date") long date,
				@JsonProperty("text") String text, @JsonProperty("changeComment") boolean changeComment) {
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}
	}
}

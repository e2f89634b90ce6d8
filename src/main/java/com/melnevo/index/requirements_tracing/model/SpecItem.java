package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A specification item (e.g. a requirement or a test case) imported from a requirements management tool. Besides the
 * issue data it has a type, further assignees, further parents and the links to other specification items, grouped
 * by their role: {@link #getLinkRoles()} and {@link #getLinkedSpecItems()} are parallel lists.
 */
@ExportToTypeScript
public class SpecItem extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	/** The type of the item, <code>null</code> if the tool gives none. */
	@JsonProperty("typeInfo")
	private final @Nullable MelnevoIssueTypeInfo typeInfo;

	/** The assignees beyond {@link #getAssignee()}. */
	@JsonProperty("additionalAssignees")
	private final ArrayList<String> additionalAssignees;

	/** The parents beyond {@link #getParentId()}. */
	@JsonProperty("additionalParents")
	private final ArrayList<MelnevoIssueId> additionalParents;

	/** The names of the link roles, index for index with {@link #linkedSpecItems}. */
	@JsonProperty("linkRoles")
	private final ArrayList<String> linkRoles;

	/** The IDs of the linked items per link role. */
	@JsonProperty("linkedSpecItems")
	private final ArrayList<ArrayList<MelnevoIssueId>> linkedSpecItems;

	/** Copy constructor. */
	public SpecItem(SpecItem other) {
		super(other);
		this.typeInfo = other.typeInfo;
		this.additionalAssignees = new ArrayList<>(other.additionalAssignees);
		this.additionalParents = new ArrayList<>(other.additionalParents);
		this.linkRoles = new ArrayList<>(other.linkRoles);
		this.linkedSpecItems = new ArrayList<>(other.linkedSpecItems);
	}

	@JsonCreator
	public SpecItem(@JsonProperty("id") MelnevoIssueId id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") @Nullable MelnevoIssueId parentId,
			@JsonProperty("typeInfo") @Nullable MelnevoIssueTypeInfo typeInfo,
			@JsonProperty("additionalAssignees") List<String> additionalAssignees,
			@JsonProperty("additionalParents") List<MelnevoIssueId> additionalParents,
			@JsonProperty("linkRoles") List<String> linkRoles,
			@JsonProperty("linkedSpecItems") List<? extends List<MelnevoIssueId>> linkedSpecItems) {
		super(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, parentId);
		this.typeInfo = typeInfo;
		this.additionalAssignees = copyOrEmpty(additionalAssignees);
		this.additionalParents = copyOrEmpty(additionalParents);
		this.linkRoles = copyOrEmpty(linkRoles);
		this.linkedSpecItems = new ArrayList<>();
		if (linkedSpecItems != null) {
			for (List<MelnevoIssueId> ids : linkedSpecItems) {
				this.linkedSpecItems.add(copyOrEmpty(ids));
			}
		}
	}

	private static <T> ArrayList<T> copyOrEmpty(List<T> list) {
		if (list == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(list);
	}

	/** Returns the type of the item, <code>null</code> if unknown. */
	public @Nullable MelnevoIssueTypeInfo getTypeInfo() {
		return typeInfo;
	}

	/** Returns the assignees beyond the main assignee. */
	public List<String> getAdditionalAssignees() {
		return additionalAssignees;
	}

	/** Returns the parents beyond the main parent. */
	public List<MelnevoIssueId> getAdditionalParents() {
		return additionalParents;
	}

	/** Returns the names of the link roles, index for index with {@link #getLinkedSpecItems()}. */
	public List<String> getLinkRoles() {
		return linkRoles;
	}

	/** Returns the IDs of the linked items per link role. */
	public List<List<MelnevoIssueId>> getLinkedSpecItems() {
		return new ArrayList<>(linkedSpecItems);
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		SpecItem that = (SpecItem) o;
		return Objects.equals(typeInfo, that.typeInfo) && additionalAssignees.equals(that.additionalAssignees)
				&& additionalParents.equals(that.additionalParents) && linkRoles.equals(that.linkRoles)
				&& linkedSpecItems.equals(that.linkedSpecItems);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), typeInfo, additionalAssignees, additionalParents, linkRoles,
				linkedSpecItems);
	}
}

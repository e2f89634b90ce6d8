/*
 * Carries a spec item extended with its resolved links, grouped by role, and with the subject and
 * type info of its parents, in a form marked for JSON and TypeScript export. The resolver builds
 * it from a UserResolvedSpecItem plus the two resolved collections.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class ImportedLinksAndTypeResolvedSpecItem extends UserResolvedSpecItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps role names to a list of linked items. All resolved links are part of the
	 * map, including imported links and links to non-imported spec items.
	 */
	@JsonProperty("resolvedRequirementLinks")
	private final Map<String, List<SpecItemLink>> resolvedSpecItemLinks;

	/**
	 * Index 0 holds the direct parent, and the additional parents follow in their stored order, as
	 * built by the resolver.
	 */
	@JsonProperty("parentInfos")
	private final List<SpecItemInfo> parentInfos;

	/**
	 * Shares rather than copies the other item's map and list, so a change made through one object
	 * is seen by both.
	 */
	protected ImportedLinksAndTypeResolvedSpecItem(ImportedLinksAndTypeResolvedSpecItem other) {
		super(other);
		resolvedSpecItemLinks = other.resolvedSpecItemLinks;
		parentInfos = other.parentInfos;
	}

	public ImportedLinksAndTypeResolvedSpecItem(UserResolvedSpecItem userResolvedRequirement,
			Map<String, List<SpecItemLink>> resolvedSpecItemLinks, List<SpecItemInfo> parentInfos) {
		super(userResolvedRequirement);
		this.resolvedSpecItemLinks = resolvedSpecItemLinks;
		this.parentInfos = parentInfos;
	}

    /** Subject and type information of a parent spec item. */
    @ExportToTypeScript
    public static class SpecItemInfo {
        @JsonProperty("subject")
        private final @Nullable String subject;
        @JsonProperty("typeInfo")
        private final @Nullable MelnevoIssueTypeInfo typeInfo;


        /**
         * The resolver sets both values to null when the item has no parent or the parent is not
         * in the index.
         */
        public SpecItemInfo(@Nullable String subject, @Nullable MelnevoIssueTypeInfo typeInfo) {
            this.subject = subject;
            this.typeInfo = typeInfo;
        }

    }
}

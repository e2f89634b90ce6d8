/*
 * Turns user-resolved spec items into ImportedLinksAndTypeResolvedSpecItem objects by looking up
 * their linked and parent items in a SpecItemIndex. For each item, resolveLinks groups its links
 * by role into SpecItemLink records, resolveParentInfos looks up the direct parent, and
 * resolveAdditionalParentInfos looks up the further parents. resolve then places the direct parent
 * first in the parent list. Items absent from the index are kept with a null subject and type
 * instead of being dropped, so callers can still show the link.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

/** Helper class to resolve the information of the imported links of a spec item. */
public class ImportedSpecItemLinksResolver {

    /**
     * A StorageException from any index lookup stops this item and is passed on to the caller.
     */
    public static ImportedLinksAndTypeResolvedSpecItem resolve(SpecItemIndex specItemIndex,
            UserResolvedSpecItem specItem) throws StorageException {
        Map<String, List<SpecItemLink>> resolvedSpecItemLinks = resolveLinks(specItemIndex, specItem);
        ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo parentInfo = resolveParentInfos(specItemIndex, specItem);
        List<ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo> additionalParentInfos = resolveAdditionalParentInfos(specItemIndex,
                specItem);
        // Inserting at index 0 keeps the direct parent first even when it is missing, so two
        // additional parents give a list of three entries. The insert works because
        // resolveAdditionalParentInfos returns a new ArrayList.
        additionalParentInfos.add(0, parentInfo);

        return new ImportedLinksAndTypeResolvedSpecItem(specItem, resolvedSpecItemLinks, additionalParentInfos);
    }

    public static List<ImportedLinksAndTypeResolvedSpecItem> resolve(SpecItemIndex specItemIndex,
            Collection<UserResolvedSpecItem> specItems)
            throws StorageException {
        // The output keeps the order of the input collection, and one failing item aborts the
        // whole batch without a partial result.
        List<ImportedLinksAndTypeResolvedSpecItem> resolvedSpecItems = new ArrayList<>(specItems.size());
        for (UserResolvedSpecItem specItem : specItems) {
            resolvedSpecItems.add(resolve(specItemIndex, specItem));
        }
        return resolvedSpecItems;
    }

    private static List<ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo> resolveAdditionalParentInfos(SpecItemIndex specItemIndex,
            UserResolvedSpecItem specItem) throws StorageException {
        List<MelnevoIssue.MelnevoIssueId> additionalParentIds = specItem.getAdditionalParents();
        List<SpecItem> additionalParents = specItemIndex.getIssues(additionalParentIds);
        List<ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo> additionalParentInfos = new ArrayList<>();
        // One info is added per returned element, nulls included, so the output order follows the
        // lookup result.
        for (SpecItem parentItem : additionalParents) {
            ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo parentInfo;
            // null is returned if the parent is not imported
            if (parentItem == null) {
                parentInfo = new ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo(null, null);
            } else {
                parentInfo = new ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo(parentItem.getSubject(),
                        parentItem.getTypeInfo());
            }
            additionalParentInfos.add(parentInfo);
        }
        return additionalParentInfos;
    }

    private static ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo resolveParentInfos(SpecItemIndex specItemIndex,
            UserResolvedSpecItem specItem) throws StorageException {
        MelnevoIssueTypeInfo parentTypeInfo = null;
        String parentSubject = null;
        // A missing parent id, or a parent that is not in the index, yields an info with both
        // values null rather than null itself.
        Optional<MelnevoIssue.MelnevoIssueId> parentId = specItem.getParentId();
        if (parentId.isPresent()) {
            SpecItem parentSpecItem = specItemIndex.getIssue(parentId.get());
            if (parentSpecItem != null) {
                parentTypeInfo = parentSpecItem.getTypeInfo();
                parentSubject = parentSpecItem.getSubject();
            }
        }
        return new ImportedLinksAndTypeResolvedSpecItem.SpecItemInfo(parentSubject, parentTypeInfo);
    }

    private static Map<String, List<SpecItemLink>> resolveLinks(SpecItemIndex specItemIndex,
            UserResolvedSpecItem specItem) throws StorageException {
        List<String> linkedSpecItemRoles = specItem.getLinkRoles();
        List<List<MelnevoIssue.MelnevoIssueId>> linkedSpecItemIds = specItem.getLinkedSpecItems();
        Map<String, List<SpecItemLink>> resolvedSpecItemLinks = new HashMap<>();

        // Roles and id lists are parallel: entry i of getLinkRoles names the role of entry i of
        // getLinkedSpecItems, so the roles list must be at least as long as the ids list.
        for (int i = 0; i < linkedSpecItemIds.size(); i++) {
            // we do not need parent information from this endpoint
            if (linkedSpecItemRoles.get(i).equals("has parent")) {
                // Parents are reported through the parent infos instead.
                continue;
            }
            // skip roles without linked items
            if (linkedSpecItemIds.get(i).isEmpty()) {
                continue;
            }

            // resolve all linked items of this role; items that are not imported are
            // returned as null
            List<MelnevoIssue.MelnevoIssueId> splitIds = linkedSpecItemIds.get(i);
            List<SpecItem> linkedSpecItems = specItemIndex.getIssues(splitIds);
            // Relies on getIssues returning a list aligned with splitIds, so position j in both
            // lists refers to the same item.
            for (int j = 0; j < splitIds.size(); j++) {
                MelnevoIssue.MelnevoIssueId splitId = splitIds.get(j);
                SpecItem linkedSpecItem = linkedSpecItems.get(j);
                MelnevoIssueTypeInfo linkedSpecItemTypeInfo = null;
                if (linkedSpecItem != null && linkedSpecItem.getTypeInfo() != null) {
                    linkedSpecItemTypeInfo = linkedSpecItem.getTypeInfo();
                }
                String linkedSpecItemSubject = null;
                if (linkedSpecItem != null) {
                    linkedSpecItemSubject = linkedSpecItem.getSubject();
                }
                // A link counts as imported exactly when the index returned an item for its id,
                // and its type and subject stay null otherwise.
                SpecItemLink specItemLink = new SpecItemLink(splitId, linkedSpecItemRoles.get(i),
                        linkedSpecItem != null, linkedSpecItemTypeInfo, linkedSpecItemSubject);
                // If the same role name appears at two indices, their links merge into one list in
                // encounter order. Example: roles [has parent, verifies] with ids [[P], [A, B]]
                // give {verifies: [A, B]}.
                resolvedSpecItemLinks.computeIfAbsent(specItemLink.getRoleName(), ignored -> new ArrayList<>())
                        .add(specItemLink);
            }
        }

        // The map is empty when every role is the parent role or has no linked ids.
        return resolvedSpecItemLinks;
    }
}

// Stand-in for the check framework's shallow entity traversal utilities (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/** Utility methods for walking shallow entity trees. */
public class ShallowEntityTraversalUtils {

	/** Returns all entities of the trees in pre-order. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns all entities of the trees (in pre-order) that match the given predicate. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		collect(entities, predicate, true, result);
		return result;
	}

	/** Returns all entities of the given type. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		return listEntitiesOfTypes(entities, EnumSet.of(type));
	}

	/** Returns all entities of one of the given types. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns the entities of the given type without descending into the entities found. */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		collect(entities, entity -> entity.getType() == type, false, result);
		return result;
	}

	private static void collect(Collection<ShallowEntity> entities, Predicate<ShallowEntity> predicate,
			boolean descendIntoMatches, List<ShallowEntity> result) {
		for (ShallowEntity entity : entities) {
			boolean matches = predicate.test(entity);
			if (matches) {
				result.add(entity);
			}
			if (!matches || descendIntoMatches) {
				collect(entity.getChildren(), predicate, descendIntoMatches, result);
			}
		}
	}

	/** Returns the first entity (in pre-order) that was not parsed completely, or null. */
	public static ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : listAllEntities(entities)) {
			if (!entity.isCompleted()) {
				return entity;
			}
		}
		return null;
	}

	/** Returns the nearest ancestor that matches the predicate. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity, Predicate<ShallowEntity> predicate) {
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			if (predicate.test(parent)) {
				return Optional.of(parent);
			}
			parent = parent.getParent();
		}
		return Optional.empty();
	}

	/** Returns the nearest ancestor with the given subtype. */
	public static Optional<ShallowEntity> findParentEntityWithSubType(ShallowEntity entity, String subtype) {
		return findParentEntity(entity, parent -> subtype.equals(parent.getSubtype()));
	}

	/** Returns the sibling directly before the entity, or null if it is the first one on its level. */
	public static ShallowEntity getPreviousEntity(ShallowEntity entity) {
		List<ShallowEntity> siblings = entity.getSiblings();
		int index = siblings.indexOf(entity);
		if (index <= 0) {
			return null;
		}
		return siblings.get(index - 1);
	}
}

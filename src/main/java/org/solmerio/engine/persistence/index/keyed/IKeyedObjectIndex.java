package org.solmerio.engine.persistence.index.keyed;

public interface IKeyedObjectIndex<T> {
}

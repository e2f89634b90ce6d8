package org.solmerio.engine.persistence.index.keyed;

public interface IKeyedObjectDescriber<T> {
}

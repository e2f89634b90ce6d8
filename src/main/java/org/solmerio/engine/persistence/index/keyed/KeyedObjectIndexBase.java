package org.solmerio.engine.persistence.index.keyed;

public abstract class KeyedObjectIndexBase<T> {
}

package org.solmerio.engine.persistence.index;

/** A project index whose store name is chosen when the index is registered, so one class can back several stores. */
public interface IProjectIndexWithDynamicName extends IProjectIndexBase {

	/** Sets the name of the index instance, i.e. the store name. */
	void setName(String indexInstanceName);

	/** Returns the name of the index instance. */
	String getName();
}

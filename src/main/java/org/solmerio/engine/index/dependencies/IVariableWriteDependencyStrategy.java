package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for strategies which compute the variable-writtable dependencies of {@link TokenElementInfo}s.
 */
public interface IVariableWriteDependencyStrategy {

	/** A NOP implementation which does nothing. */
	IVariableWriteDependencyStrategy NOP = new IVariableWriteDependencyStrategy() {

		// Both methods ignore their arguments, so using this constant leaves the variable write
		// index unchanged and never throws.
		@Override
		public void unregisterVariableWrites(TokenElementInfo element,
				VariableWriteDependencyIndex variableWriteIndex) {
			// Do nothing
		}

		@Override
		public void registerVariableWrite(TokenElementInfo element,
				VariableWriteDependencyIndex variableWriteIndex) {
			// Do nothing
		}
	};

	/**
	 * Analyses all variable writes of the given element and registers all variable writes in the variable write index
	 * together with their path in the index.
	 */
	void registerVariableWrite(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException;

	/**
	 * Removes all variable writes from the index for the given element.
	 */
	void unregisterVariableWrites(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException;

}

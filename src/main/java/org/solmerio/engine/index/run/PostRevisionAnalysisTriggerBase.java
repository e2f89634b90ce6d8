package org.solmerio.engine.index.run;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Base class of privileged triggers that run on a commit after all jobs of its revision have
 * finished. They are registered per analysis state in the project's trigger index and run isolated
 * from other triggers writing their output.
 */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}
}

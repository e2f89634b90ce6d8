package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a field of an analysis step annotated with {@link BranchingLayerAccess}, into
 * which the branching layer of an index is injected. The access is read-only.
 */
public class AnalysisStepBranchingLayerAccess extends AnalysisStepIndexAccessBase {

	/** The {@link BranchingLayerAccess} annotation. */
	private final BranchingLayerAccess branchingLayerAccess;

	/** Package-constructor. */
	/* package */AnalysisStepBranchingLayerAccess(Field field, List<Field> fieldStack,
			BranchingLayerAccess branchingLayerAccess) throws TriggerCompilationException {
		super(field, fieldStack, resolveIndexName(field, branchingLayerAccess));
		this.branchingLayerAccess = branchingLayerAccess;
	}

	/** Uses the explicit index name or, without one, the name of the annotated index class. */
	private static String resolveIndexName(Field field, BranchingLayerAccess branchingLayerAccess)
			throws TriggerCompilationException {
		if (StringUtils.isEmpty(branchingLayerAccess.indexName())) {
			return resolveIndexNameFromIndexClass(branchingLayerAccess.value(), field);
		}
		return branchingLayerAccess.indexName();
	}

	/** {@inheritDoc} */
	@Override
	public EIndexAccessMode getAccessMode() {
		return EIndexAccessMode.READ_ONLY;
	}

	/** Returns the index class given in the annotation. */
	@Override
	public Class<? extends IStorageIndex> getIndexClass() {
		return branchingLayerAccess.value();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "branching layer access: " + getIndexName();
	}
}

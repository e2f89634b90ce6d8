package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index that holds an entry for every changed file in the commits built by a
 * single repository build. Dynamic class that behaves exactly like
 * {@link ProjectRepositoryChangeIndex} but with an additional dynamic name.
 */
@Index(name = "(dynamic)", options = EStorageOption.COMMIT_ISOLATED, valueClasses = RepositoryChangeEntry.class)
public class RepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

    public final static String INDEX_NAME = "single-repositorychanges";

    /** Internal repository identifier used for external analysis index values. */
    public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

    /** Instance-specific name for this index */
    private String indexInstanceName;

    public RepositoryChangeIndex(IStore store) {
        super(store);
    }

    /**
     * Returns null until setName has been called.
     */
    @Override
    public String getName() {
        return indexInstanceName;
    }

    @Override
    public void setName(String indexInstanceName) {
        this.indexInstanceName = indexInstanceName;
    }

}

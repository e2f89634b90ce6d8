package org.solmerio.engine.index.resource.reparsing_dependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link Index} filled by {@link PreprocessorIncludeReparseTrigger} which
 * keeps track of the uniform paths that require reparsing, per commit.
 */
@Index(name = ReparseRequiredIndex.INDEX_NAME,
        options = EStorageOption.COMPRESSED,
        valueClasses = {
                String.class
        })
public class ReparseRequiredIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

    /** Name of the {@link ReparseRequiredIndex}. */
    public static final String INDEX_NAME = "reparsing-required";

    /**
     * The separator byte between the {@link CommitDescriptor} and the uniform
     * path in all keys used in this index. Note that this will be 0xFE.
     */
    private static final byte[] COMMIT_PATH_SENTINEL = { (byte) 0xFE };

    /** Constructor. */
    public ReparseRequiredIndex(IStore store) {
        super(store);
    }

    /**
     * Stores additional uniform paths that require reparsing for the given
     * commit.
     */
    public void storeAdditionalUniformPathsForReparsing(CommitDescriptor commit, Set<String> uniformPaths) throws StorageException {
        // This representation already ends in a separator. The sentinel is still appended in
        // buildKey to mark where the path begins.
        byte[] commitRepresentation = commit.toBranchTimestampKeyWithSeparator();

        PairList<byte[], byte[]> newEntries = new PairList<>();
        for (String uniformPath : uniformPaths) {
            // All information is in the key, so the value is an empty array.
            newEntries.add(buildKey(commitRepresentation, uniformPath), new byte[] {});
        }

        store.put(newEntries);
    }

    /**
     * The key of the store is built as
     * "{@link CommitDescriptor#toBranchTimestampKeyWithSeparator()}" +
     * {@link #COMMIT_PATH_SENTINEL} + uniform path.
     */
    private static byte[] buildKey(byte[] commitRepresentation, String uniformPath) {
        // Layout: commit bytes, then 0xFE, then the path bytes. For example, with commit bytes C
        // and path "a/b.h", the key is C + 0xFE + "a/b.h".
        return ByteArrayUtils.concat(new byte[][] { commitRepresentation, COMMIT_PATH_SENTINEL,
                StringUtils.stringToBytes(uniformPath) });
    }

    /** Returns all uniform paths stored as requiring reparsing for the given commit. */
    public List<String> getAdditionalReparsingRequiredPaths(CommitDescriptor commit) throws StorageException {
        byte[] commitRepresentation = commit.toBranchTimestampKeyWithSeparator();

        // The prefix includes the sentinel, so the scan stops at the end of this commit's part and
        // returns only its keys.
        byte[] keyPrefix = ByteArrayUtils.concat(new byte[][] { commitRepresentation, COMMIT_PATH_SENTINEL });
        PairList<byte[], byte[]> entries = store.getEntriesStartingWith(keyPrefix);

        List<String> uniformPaths = new ArrayList<>();
        for (byte[] key : entries.extractFirstList()) {
            // The path is everything after the prefix, up to the end of the key.
            int pathLength = key.length - keyPrefix.length;
            uniformPaths.add(
                    StringUtils.bytesToString(Arrays.copyOfRange(key, keyPrefix.length, keyPrefix.length + pathLength)));
        }

        return uniformPaths;
    }

    /**
     * See {@link IRollbackableIndex#performRollback(Map, UUID)}.
     *
     * Removes all entries of the given branches that are newer than the given
     * timestamps.
     */
    @Override
    public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
        // No branches means nothing to roll back, so the key scan is skipped.
        if (timestampByBranch.isEmpty()) {
            return;
        }

        List<byte[]> prefixesForRollbackBranches = new ArrayList<>();
        for (String branchName : timestampByBranch.keySet()) {
            // Branch name followed by the separator, so branch "main" does not also select keys of
            // "main2".
            prefixesForRollbackBranches.add(ByteArrayUtils.concat(new byte[][] { StringUtils.stringToBytes(branchName),
                    CommitDescriptor.SEPARATOR }));
        }

        List<byte[]> allKeysOnRollbackBranches = new ArrayList<>();
        store.scanKeys(prefixesForRollbackBranches, new KeyCollectingCallback(allKeysOnRollbackBranches));

        List<byte[]> invalidKeys = new ArrayList<>();
        for (byte[] key : allKeysOnRollbackBranches) {
            CommitDescriptor commit = extractCommitFromKey(key);
            Long newestValidTimestampForBranch = timestampByBranch.get(commit.getBranchName());

            // Keys of branches without a limit are kept. So are keys at exactly the limit
            // timestamp. Only strictly newer keys are removed.
            if (newestValidTimestampForBranch == null
                    || commit.getTimestamp() <= newestValidTimestampForBranch) {
                continue;
            }

            invalidKeys.add(key);
        }

        store.remove(invalidKeys);
    }

    /** Extracts a {@link CommitDescriptor} from a store key */
    private static CommitDescriptor extractCommitFromKey(byte[] key) {
        // The first 0xFE byte is taken as the sentinel. This relies on the commit representation
        // never containing 0xFE.
        int sentinelIndex = ByteArrayUtils.indexOf(COMMIT_PATH_SENTINEL, key, 0);
        return CommitDescriptor.fromBranchTimestampKeyWithSeparator(Arrays.copyOf(key, sentinelIndex));
    }
}

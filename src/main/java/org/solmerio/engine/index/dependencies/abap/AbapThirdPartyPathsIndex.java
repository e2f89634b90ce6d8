package org.solmerio.engine.index.dependencies.abap;

import java.util.List;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The paths of third-party ABAP objects. Keys are "&lt;object type&gt;/&lt;object
 * name&gt;", values the object paths.
 */
@Index(name = AbapThirdPartyPathsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class AbapThirdPartyPathsIndex extends StringIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "abap-third-party-paths";

	/** Separator of object type and name in keys. */
	private static final char KEY_SEPARATOR = '/';

	/** Constructor. */
	public AbapThirdPartyPathsIndex(IStore store) {
		super(store);
	}

	/** Returns the key for an object. */
	public static String createKey(EAbapObjectType objectType, String objectName) {
		return objectType.name() + KEY_SEPARATOR + objectName;
	}

	/** Returns the object name of a key. */
	public static String getObjectName(String key) {
		return key.substring(key.indexOf(KEY_SEPARATOR) + 1);
	}

	/** Returns the object type of a key. */
	public static EAbapObjectType getObjectType(String key) {
		return EAbapObjectType.valueOf(key.substring(0, key.indexOf(KEY_SEPARATOR)));
	}

	/** Returns the object paths for the keys, index for index (null if unknown). */
	public List<String> getObjectPathsForKeys(List<String> keys) throws StorageException {
		return getValues(keys);
	}
}

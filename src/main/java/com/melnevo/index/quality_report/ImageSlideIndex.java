package com.melnevo.index.quality_report;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the images of image slides by their id. */
@Index(name = "report-slide-images", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ImageSlideIndex extends SerializationBasedValueIndex<byte[]> implements IGlobalIndex {

	/** Constructor. */
	public ImageSlideIndex(IStore store) {
		super(store);
	}

	/** Returns the image with the id, or null. */
	public byte[] getSlideImage(String imageId) throws StorageException {
		return getValue(imageId);
	}

	/** Stores the image under the id. */
	public void storeSlideImage(String imageId, byte[] imageData) throws StorageException {
		setValue(imageId, imageData);
	}
}

package org.solmerio.engine.persistence.store.tsdb.block.write;

/**
 * Definition of the management bean to expose statistics regarding the active block write pipeline.
 */
public interface BlockWritePipelineMBean {

	/**
	 * The number of artificial blocks that are currently managed.
	 */
	long getArtificialBlockCount();

	/**
	 * The block size of all artificial blocks that are currently managed.
	 */
	long getAccumulatedBlockSize();

}

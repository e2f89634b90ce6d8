package com.melnevo.service.search.result;

/** Additional information shown with a {@link SearchResult}, depending on the kind of hit. */
public interface IResultInfo {
	// marker interface
}

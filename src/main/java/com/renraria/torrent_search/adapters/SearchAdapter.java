/*
 * Common contract for search sources: a keyword and a ResultCallback go in, a collection of
 * results comes out, and I/O errors or interruption may be thrown.
 */
package com.renraria.torrent_search.adapters;

import com.renraria.torrent_search.model.ResultCallback;
import com.renraria.torrent_search.model.SearchResult;

import java.io.IOException;
import java.util.Collection;

public interface SearchAdapter
{
    Collection<SearchResult> search(final String keyword, final ResultCallback callback) throws IOException, InterruptedException;
}

// Stand-in for com.renraria.torrent_search.model.ResultCallback of the torrent_search library (no registry serves it).
package com.renraria.torrent_search.model;

public interface ResultCallback {
    void onResult(SearchResult result);
}
